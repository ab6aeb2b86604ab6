/*
 * Contract for turning a Response into a value of type T and for releasing, in closeOpenResources,
 * whatever that value still holds open.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.service.log.BelsatroLogService;

import okhttp3.Response;

public abstract class OkResponseHandler<T> extends BelsatroLogService {

    public OkResponseHandler() {

    }

    public OkResponseHandler(String tag) {
        super(tag);
    }

    public abstract void closeOpenResources();
    public abstract T handleResponse(Response response);
}
