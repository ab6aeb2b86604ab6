/*
 * Sends every consent record stored in the local Realm database to the user-consent API endpoint.
 * setupRequest resolves the URL from settings. Inside a transaction run synchronously, it reads
 * all BelsatroUserConsentData rows, turns each into a JSON object in a "consents" array, and
 * attaches the result as a JSON POST body. The response side only logs: handleSuccessResult prints
 * the parsed JSON object, handleErrorResult prints the raw response, and onSuccess and onError do
 * nothing.
 */
package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpdateUserConsent extends BaseBelsatroRequest<JSONObject, Response> {
    public UpdateUserConsent() {
        super(new OkJsonObjectHandler(), new OkSimpleResponseHandler());
    }

    @Override
    public void setupRequest(Request.Builder httpRequestBuilder) {
        final String endPoint = BelsatroSettings.getString(R.string.api_user_consent_post);
        final String apiRequestUrl = BelsatroUtil.api().makeApiUrl(endPoint);

        httpRequestBuilder.url(apiRequestUrl);

        // runTransactionSync makes the transaction finish before setupRequest returns, so the POST
        // body is already on the builder when the caller builds the request.
        BelsatroRealmHelper.transaction(realm -> {
            // With no stored records the loop is skipped and the body becomes {"consents":[]}.
            RealmResults<BelsatroUserConsentData> consents = realm.where(BelsatroUserConsentData.class).findAll();

            JSONObject userConsents = new JSONObject();
            try {
                JSONArray consentJsonArray = new JSONArray();
                for(BelsatroUserConsentData consent : consents) {
                    JSONObject cnJson = new JSONObject();
                    cnJson.put("consent_key", consent.getConsentKey());
                    cnJson.put("type", consent.getType());
                    cnJson.put("consent_type", consent.getConsentType());
                    cnJson.put("version", consent.getVersion());
                    cnJson.put("is_consent", consent.isConsent());
                    cnJson.put("is_accept_all", consent.isAcceptAll());
                    consentJsonArray.put(cnJson);

                    d("userConsent key[%s] consent[%s]", consent.getConsentKey(), consent.isConsent());
                }
                // The array is attached only after the loop completes; if a put throws partway
                // through, the catch below runs and the body sent is just {}.
                userConsents.put("consents", consentJsonArray);

                d("userConsents: %s", consentJsonArray.toString(2));
            } catch (Exception ex) {
                w(ex, "Error making user consents data");
            }

            // The body is created outside the try, so the request is still sent even when building
            // the JSON failed.
            RequestBody body = RequestBody.create(userConsents.toString(), OkCommand.MEDIA_TYPE_JSON);
            httpRequestBuilder.url(apiRequestUrl).post(body);
        }).runTransactionSync();
    }

    @Override
    public void onSuccess(int responseStatusCode, Response body) {

    }

    @Override
    public void onError(int responseStatusCode, Response body) {

    }

    @Override
    public void handleErrorResult(int responseStatusCode, Response response) {
        if(response != null) {
            d("errorResult: %s", response.toString());
        }
    }

    @Override
    public void handleSuccessResult(int responseStatusCode, JSONObject response) {

        if (response != null) {
            try {
                // toString(2) pretty-prints with two-space indentation and can throw
                // JSONException, hence the try around this log line.
                d("handleSuccessResult: %s\nJSON: %s", responseStatusCode, response.toString(2));
            } catch (JSONException e) {
                w(e, "Error reading JSON response");
            }
        } else {
            d("handleSuccessResult: %s\nJSON: null", responseStatusCode);
        }
    }
}
