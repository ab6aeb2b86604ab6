package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.service.log.BelsatroLogService;

import r6.C_2;

/**
 * closeOpenResources runs after every response, even when handleResponse was not called.
 */
public abstract class OkResponseHandler<T> extends BelsatroLogService {

    public OkResponseHandler() {

    }

    public OkResponseHandler(String tag) {
        super(tag);
    }

    public abstract void closeOpenResources();
    public abstract T handleResponse(C_2 response);
}
