package com.belsatro.sdk.service.web.request.video;

import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;

import r6.A_2;
import r6.C_2;

/**
 * Sends a request to the given URL. Both success and error results are ignored.
 */
public class BelsatroVideoUrlCheckRequest extends BaseBelsatroRequest<C_2, C_2> {
    private final String url;

    public BelsatroVideoUrlCheckRequest(String url) {
        // The request name includes the URL, so checks of different URLs get different names.
        super("CheckVideoUrl[" + url + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.url = url;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(A_2.a_2 httpRequestBuilder) {
        httpRequestBuilder.o(url).g();
    }

    @Override
    public A_2 makeRequest() {
        // The request is built from setupRequest alone, with no other settings added here.
        A_2.a_2 httpRequestBuilder = new A_2.a_2();
        setupRequest(httpRequestBuilder);
        return httpRequestBuilder.b();
    }

    @Override
    public void handleSuccessResult(int responseStatusCode, C_2 response) {
        // NOP
    }

    @Override
    public void handleErrorResult(int responseStatusCode, C_2 response) {
        // NOP
    }
}
