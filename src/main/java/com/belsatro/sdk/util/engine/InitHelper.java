/*
 * Starts loading the link engine's web intercepts on a background worker; the call returns at
 * once.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;

import com.belsatro.sdk.service.BelsatroWorkService;

public class InitHelper {

    public static void loadWebIntercepts(Context context) {
        BelsatroWorkService.execute(() -> BelsatroUtil.link().loadWebIntercepts(context));
    }

}
