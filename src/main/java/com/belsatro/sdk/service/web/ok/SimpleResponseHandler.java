/*
 * Passes the raw OkHttp Response through unchanged and keeps it so closeOpenResources can close
 * it.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Response;

public class SimpleResponseHandler extends OkResponseHandler<Response> {

    private Response response;

    @Override
    public void closeOpenResources()
    {
        if(response != null) {
            BelsatroUtil.file().close(response);
        }
        // Cleared so a repeated close does nothing.
        response = null;
    }

    @Override
    public Response handleResponse(Response response) {
        this.response = response;
        return response;
    }
}
