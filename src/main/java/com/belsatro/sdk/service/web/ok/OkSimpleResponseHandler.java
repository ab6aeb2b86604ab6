package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import r6.C_2;

/**
 * Returns the response unchanged. It is held only so closeOpenResources can close it, so callers
 * must finish with it first.
 */
public class OkSimpleResponseHandler extends OkResponseHandler<C_2> {

    private C_2 response;

    @Override
    public void closeOpenResources() {
        if (response != null) {
            BelsatroUtil.file().close(response);
        }
        this.response = null;
    }

    @Override
    public C_2 handleResponse(C_2 response) {
        this.response = response;
        return response;
    }
}
