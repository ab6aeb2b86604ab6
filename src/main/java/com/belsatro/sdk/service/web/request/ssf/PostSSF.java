package com.belsatro.sdk.service.web.request.ssf;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.google.gson.n_2;

import r6.A_2;
import r6.B_2;
import r6.C_2;

import w5.a_2;

/**
 * Sends an app_open event for the current app key to the URL read from the SSF config. Both result
 * handlers are empty, so the response is not used.
 */
public class PostSSF extends BaseBelsatroRequest<a_2, C_2> {

    public PostSSF() {
        super("PostSSF", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(A_2.a_2 pBuilder) {
        // The target URL comes straight from config, with no query parameters added.
        String sfs = BelsatroSettings.config().getSSF();
        n_2 payload = new n_2();
        payload.G("app_key", BelsatroSDK.getAppKey());
        payload.G("event_name", "app_open");
        d("SSF Payload:\n%s", payload.toString());
        B_2 body = B_2.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        pBuilder.o(sfs).l(body);
    }

    @Override
    public void handleSuccessResult(int pI, a_2 pJsonStreamReader) {}

    @Override
    public void handleErrorResult(int pI, C_2 pHttpResponse) {}
}
