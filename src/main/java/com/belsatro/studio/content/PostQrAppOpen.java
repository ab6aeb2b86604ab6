/*
 * Authenticated POST telling the server that the app with the given key was opened; the launch
 * activity sends it once fresh app data with a default screen arrives.
 */
package com.belsatro.studio.content;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class PostQrAppOpen extends BaseBelsatroRequest<JsonReader, Response> {

    private final String appKey;

    public PostQrAppOpen(String appKey) {
        // Registers the request name and the handlers for success and error responses; auth is
        // turned on for every instance.
        super("PostQrAppOpen", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.appKey = appKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // The path comes from the post_qr_app_open string resource formatted with the app key,
        // then is turned into a full API URL.
        String endpointUrl = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.post_qr_app_open, appKey));
        // OkHttp's post requires a body, so an empty byte array is sent.
        RequestBody emptyBody = RequestBody.create( new byte[0] );
        builder.url(endpointUrl).post(emptyBody);
    }

    @Override
    public void handleSuccessResult(int i, JsonReader jsonReader) {

    }

    @Override
    public void handleErrorResult(int i, Response response) {

    }
}
