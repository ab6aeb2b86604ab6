/*
 * Exchanges a Firebase token for a login through the app's configured alternative provider.
 * setupRequest reads the provider key and backend project from the app profile of the current app
 * key and puts both into the URL template. It then posts the provider key and token as JSON, with
 * the device token flag set. On success the body goes to the user settings, and a 201 status marks
 * a new user. On error the body is parsed into ErrorData entries, which callers read through
 * getErrorList.
 */
package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.gson.stream.JsonReader;

/**
 * For developers using their own firebase providers below their own apps.
 * Device token is needed in this request.
 *<p>
 * User Authentication with Firebase Auth token
 */
public class FirebaseProviderRegistrationRequest extends BaseBelsatroRequest<JsonReader, JsonReader> {

    /**
     * Set only by a successful response: true for 201, false for any other success code.
     */
    private boolean isNewUser =  false;
    /**
     * Entries from each error response are appended here and are not removed by this class.
     */
    private final List<ErrorData> errorList = new ArrayList<>();
    private final String providerToken;

    public FirebaseProviderRegistrationRequest(String providerToken) {
        super(new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.providerToken = providerToken;
        setDeviceTokenUsed(true);
    }

    public List<ErrorData> getErrorList() {
        return errorList;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {

        BelsatroAppData appData = BelsatroSDK.getBelsatroAppData(BelsatroSDK.getAppKey()).getData();

        // Without app data or a studio profile, the builder receives neither a URL nor a body.
        if (appData != null && appData.getStudioAppProfile() != null){
            String providerKey = appData.getStudioAppProfile().getProviderKey();
            String backendProjectKey = appData.getStudioAppProfile().getFirebaseProject();
            // No query parameters are passed here, unlike the user-keyed calls, and both keys go
            // into the path template.
            String url = BelsatroUtil.api().makeApiUrl(
                    BelsatroSettings.getString(R.string.api_register_firebase_token_alt_provider, providerKey, backendProjectKey));

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("provider", providerKey);
                jsonObj.put("firebase_token", providerToken);
                d("POST:\n%s", jsonObj.toString(2));
            } catch (JSONException e) {
                // A JSON error is logged, and the object built so far is still posted.
                w(e, "Error making JSON");
            }
            RequestBody body = RequestBody.create(jsonObj.toString(), OkCommand.MEDIA_TYPE_JSON);
            pBuilder.url(url).post(body);
        }
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {
        if (reader == null)return;
        // Example: a 201 sets isNewUser to true, while a 200 sets it to false.
        isNewUser = statusCode == 201;
        BelsatroSettings.user().handleAuthApiResponseSync(reader);
    }

    @Override
    public void handleErrorResult(int statusCode, JsonReader reader) {
        // A null error body adds nothing, so getErrorList may stay empty after a failure.
        if (reader != null) {
            errorList.addAll(ErrorData.readErrors(reader));
        }
    }
}
