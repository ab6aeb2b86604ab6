/*
 * Sends an authenticated DELETE for the current user's account and records whether the server
 * rejected it for stale credentials. The user key is captured once, in the constructor, and used
 * both in the path and as query parameter u. Success bodies are ignored. Error bodies arrive as a
 * JSONObject, and isCredentialsOld is set when its code field equals OLD_CREDENTIALS; callers read
 * the flag afterwards through its getter.
 */
package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

/**
 * Delete User form own account service
 */
public class DeleteUser extends BaseBelsatroRequest<JsonReader, JSONObject> {

    private final String userKey;
    private final String firebaseToken;

    private static final String OLD_CREDENTIALS = "CREDENTIAL_TOO_OLD_LOGIN_AGAIN";

    private boolean isCredentialsOld = false;

    public DeleteUser(String firebaseToken) {
        super(new OkJsonReaderHandler(), new OkJsonObjectHandler());
        // Captured at construction, so a later change of login does not change which account is
        // targeted.
        userKey = BelsatroSettings.user().getMyUserKey();
        this.firebaseToken = firebaseToken;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", userKey);

        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_user, userKey), params);
        pBuilder.addHeader("Content-Type", "application/json");

        pBuilder.url(url).delete();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {
    }

    public boolean isCredentialsOld() {
        return isCredentialsOld;
    }

    /**
     * onSuccess and onError are overridden here with empty bodies.
     */
    @Override
    public void onSuccess(int responseCode, Response httpResponse) {

    }

    @Override
    public void onError(int responseCode, Response httpResponse) {

    }
    @Override
    public void handleErrorResult(int statusCode, JSONObject jsonObject) {
            // A null error body leaves isCredentialsOld at its previous value, which is false if
            // it was never set.
            if (jsonObject != null){
                d("errorResult: %s", jsonObject.toString());
                // A missing or different code sets the flag to false, and each error result
                // overwrites the previous value.
                isCredentialsOld = OLD_CREDENTIALS.equals(jsonObject.optString("code"));

            }
    }
}
