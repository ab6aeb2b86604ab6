package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONObject;

import r6.A_2;
import r6.C_2;

import w5.a_2;

/**
 * Delete User form own account service
 */
public class DeleteUser extends BaseBelsatroRequest<a_2, JSONObject> {

    /**
     * The user key is captured at construction, so a later login change does not affect this
     * request. It fills both the path and the "u" parameter.
     */
    private final String userKey;
    private final String firebaseToken;

    /**
     * This is the error code the server returns when the credentials are too old for deletion.
     */
    private static final String OLD_CREDENTIALS = "CREDENTIAL_TOO_OLD_LOGIN_AGAIN";

    private boolean isCredentialsOld = false;

    public DeleteUser(String firebaseToken) {
        super(new OkJsonReaderHandler(), new OkJsonObjectHandler());
        userKey = BelsatroSettings.user().getMyUserKey();
        this.firebaseToken = firebaseToken;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(A_2.a_2 pBuilder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", userKey);

        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_user, userKey), params);
        pBuilder.a("Content-Type", "application/json");

        pBuilder.o(url).c();
    }

    @Override
    public void handleSuccessResult(int pI, a_2 pJsonStreamReader) {
    }

    /**
     * True only after an error body whose "code" equals OLD_CREDENTIALS. It stays false before any
     * response and after success.
     */
    public boolean isCredentialsOld() {
        return isCredentialsOld;
    }

    /**
     * These empty overrides replace the base class handling of onSuccess and onError, because
     * super is never called.
     */
    @Override
    public void onSuccess(int responseCode, C_2 httpResponse) {

    }

    @Override
    public void onError(int responseCode, C_2 httpResponse) {

    }
    @Override
    public void handleErrorResult(int pI, JSONObject jsonObject) {
            // A null error body leaves isCredentialsOld unchanged.
            if (jsonObject != null){
                d("errorResult: %s", jsonObject.toString());
                isCredentialsOld = OLD_CREDENTIALS.equals(jsonObject.optString("code"));

            }
    }
}
