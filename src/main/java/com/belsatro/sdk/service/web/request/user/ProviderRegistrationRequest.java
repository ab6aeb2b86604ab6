/*
 * Registers or logs in a user with an alternative provider by posting a multipart form. The form
 * holds the provider id, an optional provider token and optional user details built by the nested
 * ProviderPayloadBuilder. When a logged-in anonymous profile exists, its key is added to the form
 * as well. A successful JSON response is handed to the user settings' auth handler, and any error
 * only dispatches event 3 with the status code.
 */
package com.belsatro.sdk.service.web.request.user;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;

import com.google.gson.stream.JsonReader;

public class ProviderRegistrationRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private final String providerID;
    private final String providerToken;

    private JSONObject userPayload;

    /**
     * The builder's JSON object is taken as is, not copied, so setter calls made on the same
     * builder after construction still change what gets sent.
     */
    public ProviderRegistrationRequest(String providerID, String token, ProviderPayloadBuilder userPayload) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.providerID = providerID;
        this.providerToken = token;
        if (userPayload != null) {
            this.userPayload = ProviderPayloadBuilder.getPayload(userPayload);
        }
    }

    @Override
    public void setupRequest(Request.Builder request) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_provider_register));
        request.url(url);

        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);

        // The profile is read inside a synchronous transaction. Only anonymous profiles contribute
        // their key, so a non-anonymous logged-in user sends just the provider fields.
        if(BelsatroSettings.user().isLoggedIn()) {
            BelsatroMyProfile profile = BelsatroRealmHelper.transaction(realm -> BelsatroSettings.user().getMyProfile(realm)).getData();
            if(profile != null && profile.isAnonymous()) {
                requestBody.addFormDataPart("key", profile.getKey());
            }
        }

        requestBody.addFormDataPart("alt_provider_id", providerID);

        if(providerToken != null) {
            requestBody.addFormDataPart("alt_provider_token", providerToken);
        }

        if(userPayload != null) {
            // The user details travel as one form field whose value is the JSON text, e.g.
            // {"id":"42"}.
            requestBody.addFormDataPart("alt_provider_user_content", userPayload.toString());
        }

        request.post(requestBody.build());
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        if(result == null) {
            return;
        }
        // A null reader is ignored; otherwise the stream is consumed by the user settings' auth
        // handler.
        BelsatroSettings.user().handleAuthApiResponseSync(result);
    }

    @Override
    public void handleErrorResult(final int statusCode, Response errorResult) {
    }

    @Override
    public void onSuccess(int statusCode, Response result) {

    }

    @Override
    public void onError(int statusCode, Response errorResult) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = statusCode;
        es.dispatchEvent(msg);
    }

    /**
     * Collects optional user fields into one JSON object with chainable setters. Each setter logs
     * instead of throwing on a JSON error and returns the builder.
     */
    public static class ProviderPayloadBuilder {
        private static final String TAG = "ProviderPayloadBuilder";

        private final JSONObject payload;

        public ProviderPayloadBuilder() {
            payload = new JSONObject();
        }

        /**
         * Like the other string setters, a null value makes org.json remove the key instead of
         * storing null.
         */
        public ProviderPayloadBuilder setUserID(final String userID) {
            try {
                payload.put("id", userID);
            } catch (JSONException e) {
                QLog.w(e, TAG, "Error adding userID to provider payload");
            }
            return this;
        }

        public ProviderPayloadBuilder setFullName(final String fullName) {
            try {
                payload.put("full_name", fullName);
            } catch (JSONException e) {
                QLog.w(e, TAG, "Error adding userID to provider payload");
            }
            return this;
        }

        public ProviderPayloadBuilder setFirstName(final String firstName) {
            try {
                payload.put("first_name", firstName);
            } catch (JSONException e) {
                QLog.w(e, TAG, "Error adding first_name to provider payload");
            }
            return this;
        }

        /**
         * Only the Date from the calendar is used, formatted by the shared time utility.
         */
        public ProviderPayloadBuilder setBirthDay(final Calendar birthDay) {
            try {
                payload.put("birthday", BelsatroUtil.time().formatDate(birthDay.getTime()));
            } catch (JSONException e) {
                QLog.w(e, TAG, "Error adding birthday to provider payload");
            }
            return this;
        }

        /**
         * Sends the enum's value field, not its name.
         */
        public ProviderPayloadBuilder setGender(final BelsatroValues.BelsatroGender gender) {
            try {
                payload.put("gender", gender.value);
            } catch (JSONException e) {
                QLog.w(e, TAG, "Error adding gender to provider payload");
            }
            return this;
        }

        private JSONObject build() {
            return payload;
        }

        /**
         * Package-private so the request can read the payload while build stays private to the
         * builder.
         */
        static JSONObject getPayload(ProviderPayloadBuilder builder) {
            return builder.build();
        }
    }

}
