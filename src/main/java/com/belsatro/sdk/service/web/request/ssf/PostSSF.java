/*
 * Builds an authenticated POST that reports an app-open event. The target URL is read from the
 * configured settings, and the JSON body carries the app key and a fixed event name. Success and
 * error results are both handed to empty handlers, so the call matters only for what the server
 * does with it.
 */
package com.belsatro.sdk.service.web.request.ssf;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class PostSSF extends BaseBelsatroRequest<JsonReader, Response> {

    public PostSSF() {
        super("PostSSF", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {
        String sfs = BelsatroSettings.config().getSSF();
        JsonObject payload = new JsonObject();
        payload.addProperty("app_key", BelsatroSDK.getAppKey());
        payload.addProperty("event_name", "app_open");
        d("SSF Payload:\n%s", payload.toString());
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        // The configured URL is used as it is; unlike the other posts here, no query parameters
        // such as the user key are added.
        pBuilder.url(sfs).post(body);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {}

    @Override
    public void handleErrorResult(int statusCode, Response response) {}
}
