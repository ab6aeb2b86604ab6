/*
 * Registers a token from an alternative provider by posting it as JSON, optionally with a user id,
 * to a URL formatted with the provider id. A success response goes to the user settings' auth
 * handler. An error response is parsed into a ProviderError and passed to the overridable
 * handleRegisterErrors hook on the UI thread.
 */
package com.belsatro.sdk.service.web.request.user;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.gson.stream.JsonReader;

public class ProviderTokenRegistrationRequest extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String altProviderId;
    private final String token;
    private final String userId;

    public ProviderTokenRegistrationRequest(String altProviderId, String token, String userId) {
        super(new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.altProviderId = altProviderId;
        this.token = token;
        this.userId = userId;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder request) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_register_token_alt_provider, altProviderId));
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", token);
            // Null or empty ids are left out, so in that case the body is just {"token": ...}.
            if(!TextUtils.isEmpty(userId)) {
                payload.put("id", userId);
            }
        } catch (JSONException e) {
            w(e, "Error making post JSON");
        }
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        request.url(url).post(body);
    }

    /**
     * Holds the most recent parsed error. The UI-thread lambda reads this field when it runs, not
     * a copy made at posting time.
     */
    private ProviderError error;

    @Override
    public void handleErrorResult(final int statusCode, JsonReader errorResult) {
        error = ProviderError.readError(errorResult);
        BelsatroWorkService.runOnUiThread(() -> handleRegisterErrors(statusCode, error));
    }

    public void handleRegisterErrors(final int statusCode, final ProviderError providerError) {
        //No-op can be extended
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        // A null reader is ignored; otherwise the stream is consumed by the user settings' auth
        // handler.
        if(result == null) {
            return;
        }
        BelsatroSettings.user().handleAuthApiResponseSync(result);
    }
}
