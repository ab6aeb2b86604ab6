/*
 * Passes the Response through unchanged and keeps it so closeOpenResources can close it; resetting
 * the field makes a second close call do nothing.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Response;

public class OkSimpleResponseHandler extends OkResponseHandler<Response> {

    private Response response;

    @Override
    public void closeOpenResources() {
        if (response != null) {
            BelsatroUtil.file().close(response);
        }
        this.response = null;
    }

    @Override
    public Response handleResponse(Response response) {
        this.response = response;
        return response;
    }
}
