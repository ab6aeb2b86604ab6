/*
 * Registers an anonymous account with an alternative provider. It posts the provider key as JSON,
 * and on success stores the returned access and refresh tokens and saves a new local profile for
 * the returned key. Error responses are parsed into a ProviderError, which feeds both the
 * overridable handleRegisterErrors hook on the UI thread and the event dispatched from onError.
 */
package com.belsatro.sdk.service.web.request.user;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class ProviderAnonymousRegistrationRequest extends BaseBelsatroRequest<JSONObject, JsonReader> {

    private final String providerKey;

    /**
     * Sets the base-class flags for no auth, for skipping when already ongoing and for using the
     * device token.
     */
    public ProviderAnonymousRegistrationRequest(String providerKey) {
        super(new OkJsonObjectHandler(), new OkJsonReaderHandler());
        this.providerKey = providerKey;
        setAuthEnabled(false);
        setShouldSkipIfAlreadyOngoing(true);
        setDeviceTokenUsed(true);
    }

    @Override
    public void setupRequest(Request.Builder request) {
        // The provider key is both formatted into the URL resource and sent in the body as
        // {"provider": key}.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_register_anonymous_alt_provider, providerKey));
        JSONObject payload = new JSONObject();
        try {
            payload.put("provider", providerKey);
            d("POST:\n%s", payload.toString(2));
        } catch (JSONException e) {
            w(e, "Error making JSON");
        }
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        request.url(url).post(body);
    }

    /**
     * Set by handleErrorResult and read by onError, so the dispatched message carries an error
     * only once handleErrorResult has run.
     */
    private ProviderError error;

    @Override
    public void handleErrorResult(final int statusCode, JsonReader errorResult) {
        error = ProviderError.readError(errorResult);
        // The lambda reads the error field when it runs on the UI thread, not a value captured
        // here.
        BelsatroWorkService.runOnUiThread(() -> handleRegisterErrors(statusCode, error));
    }

    public void handleRegisterErrors(final int statusCode, final ProviderError providerError) {
        //No-op can be extended
    }

    @Override
    public void handleSuccessResult(int statusCode, JSONObject result) {
        if(result == null) {
             return;
        }
        // optString yields an empty string when a field is missing, so absent tokens replace the
        // stored ones with empty strings.
        BelsatroSettings.user().setAccessToken(result.optString("access_token"));
        BelsatroSettings.user().setRefreshToken(result.optString("refresh_token"));
        // Runs synchronously, so the profile is saved and made current before this method returns.
        // The key doubles as the display name, and is_anonymous defaults to true when absent.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroMyProfile profile = new BelsatroMyProfile();
            profile.setInternalUpdateTime(new Date());
            String key = result.optString("key");
            profile.setKey(key);
            profile.setName(key);
            profile.setAnonymous(result.optBoolean("is_anonymous", true));
            realm.copyToRealmOrUpdate(profile);
            BelsatroSettings.user().updateMyProfile(profile);
        }).runTransactionSync();
    }

    @Override
    public void onSuccess(int statusCode, Response result) {
        //No-op can be extended
    }

    @Override
    public void onError(int statusCode, Response result) {
        // Event 3 carries the HTTP status in arg1 and the parsed ProviderError, or null, in obj.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = error;
        msg.arg1 = statusCode;
        es.dispatchEvent(msg);
    }

}
