/*
 * Issues an HTTP HEAD request to a caller-supplied URL, so only the status and headers come back
 * and no body is downloaded; both result handlers ignore the outcome.
 */
package com.belsatro.sdk.service.web.request.video;

import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;

import okhttp3.Request;
import okhttp3.Response;

public class BelsatroVideoUrlCheckRequest extends BaseBelsatroRequest<Response, Response> {
    private final String url;

    public BelsatroVideoUrlCheckRequest(String url) {
        // The request name embeds the URL, so each checked URL gets its own label.
        super("CheckVideoUrl[" + url + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.url = url;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder httpRequestBuilder) {
        httpRequestBuilder.url(url).head();
    }

    @Override
    public Request makeRequest() {
        // A fresh builder means the request carries only what setupRequest adds here: the URL and
        // the HEAD method.
        Request.Builder httpRequestBuilder = new Request.Builder();
        setupRequest(httpRequestBuilder);
        return httpRequestBuilder.build();
    }

    @Override
    public void handleSuccessResult(int responseStatusCode, Response response) {
        // NOP
    }

    @Override
    public void handleErrorResult(int responseStatusCode, Response response) {
        // NOP
    }
}
