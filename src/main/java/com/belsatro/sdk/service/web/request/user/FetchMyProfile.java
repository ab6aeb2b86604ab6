/*
 * Fetches the current user's profile with authentication and hands the response to the user
 * settings for processing. A successful body goes straight to handleAuthApiResponseSync. onError
 * does its own handling: a FORBIDDEN response while logged in logs the user out. Every error then
 * dispatches an event message carrying the response code and, when one is known, the user key.
 */
package com.belsatro.sdk.service.web.request.user;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchMyProfile extends BaseBelsatroRequest<JsonReader, Response> {

    public FetchMyProfile() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {
        HashMap<String, String> params = new HashMap<>();
        String userKey = BelsatroSettings.user().getMyUserKey();
        params.put("u", userKey);
        // The same key fills the path template and the u parameter.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_my_profile, userKey), params);
        pBuilder.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {
        BelsatroSettings.user().handleAuthApiResponseSync(reader);
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {
    }

    @Override
    public void onError(int responseCode, Response httpResponse) {
        // Only FORBIDDEN can log out, and only when a user is logged in; other codes go straight
        // to the event.
        if (responseCode == OkWeb.FORBIDDEN && BelsatroSettings.user().isLoggedIn()) {
            // Logout only if already logged in
            BelsatroSettings.user().logout();
        }
        // Message.obtain takes a Message from Android's pool. what is 3, arg1 holds the HTTP code,
        // and obj stays null when no user key exists.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = responseCode;
        // Adding user key if available
        String userKey = BelsatroSettings.user().getMyUserKey();
        if (userKey != null){
            msg.obj = userKey;
        }
        es.dispatchEvent(msg);
    }
}
