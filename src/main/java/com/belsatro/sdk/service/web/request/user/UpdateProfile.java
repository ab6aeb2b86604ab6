/*
 * Sends the locally stored profile of the current user to the server as a JSON PATCH and hands the
 * response to the user settings' auth handler. The body is built from the stored profile inside a
 * synchronous database transaction. Which fields go in depends on the user-data-save setting and
 * on whether the user is anonymous. The image key comes from the constructor, or else from the
 * stored profile. Success dispatches event 2, and failure dispatches event 3 with the status code.
 */
package com.belsatro.sdk.service.web.request.user;

import android.os.Message;
import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class UpdateProfile extends BaseBelsatroRequest<JsonReader, JSONObject> {

    private final String alreadyUploadedImageKey;

    /**
     * With no key, the image already attached to the stored profile is sent again.
     */
    public UpdateProfile() {
        this(null);
    }

    public UpdateProfile(String alreadyUploadedImageKey) {
        super(new OkJsonReaderHandler(), new OkJsonObjectHandler());
        this.alreadyUploadedImageKey = alreadyUploadedImageKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder request) {
        HashMap<String, String> argMap = new HashMap<>();
        final String userKey = BelsatroSettings.user().getMyUserKey();
        argMap.put("u", userKey);

        // The user key is both formatted into the path and passed as the u argument.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_my_profile, userKey), argMap);
        request.url(url);

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroMyProfile profile = BelsatroSettings.user().getMyProfile(realm);
            // Without a stored profile, a profile fetch is started instead and no PATCH body is
            // set, so the builder holds only the URL.
            if(profile == null) {
                new FetchMyProfile().runRequest();
                return;
            }

            JSONObject payload = new JSONObject();
            d("gender[%s] ageGroup[%s]", profile.getGender(), profile.getAgeGroup());
            try {
                // Shared by every branch below; it ends up under city_location in each of them.
                JSONObject locationObj = new JSONObject();
                // When saving user data is enabled, non-empty profile fields are included and
                // empty ones are omitted. When it is disabled, only the cleared location and the
                // image are sent.
                if(BelsatroSettings.getBoolean(R.bool.belsatro_user_data_save)) {
                    // Anonymous users send no user_handle.
                    if(!BelsatroSettings.user().isAnonymous()) {
                        //Nickname
                        payload.put("user_handle", profile.getName());
                    }

                    //Full name
                    if(!TextUtils.isEmpty(profile.getFullName())) {
                        payload.put("full_name", profile.getFullName());
                    }

                    //Phone number
                    if(!TextUtils.isEmpty(profile.getPhoneNumber())) {
                        payload.put("phone_number", profile.getPhoneNumber());
                    }

                    //Profile email address
                    String emailAddress = profile.getEmail();
                    if(!TextUtils.isEmpty(emailAddress)) {
                        payload.put("email", emailAddress);
                    }

                    //Year of birth
                    if(profile.getYearOfBirth() != null) {
                        // The formatted birthday is sent as a number, so the utility's output must
                        // be all digits; e.g. "1990" becomes 1990.
                        String birthday = BelsatroUtil.time().formatServiceBirthday(profile.getYearOfBirth());
                        if(birthday != null) {
                            payload.put("year_of_birth", Integer.parseInt(birthday));
                        }
                    }

                    //Age Group
                    if(!TextUtils.isEmpty(profile.getAgeGroup())) {
                        payload.put("saved_age_group", profile.getAgeGroup());
                    }

                    //Gender
                    if(!TextUtils.isEmpty(profile.getGender())) {
                        payload.put("gender", profile.getGender());
                    }

                    //City location data
                    BelsatroCityLocationData cityData = profile.getCity();
                    // A city without a UUID still sends an empty city_location object.
                    if(cityData != null) {
                        d("City[%s] state[%s] country[%s]", cityData.getUuid(), cityData.getStateName(), cityData.getCountryName());
                        String cityUUID = cityData.getUuid();
                        if(!CTextUtils.isEmpty(cityUUID)) {
                            locationObj.put("location_uuid", cityUUID);
                        }

                        payload.put("city_location", locationObj);
                    } else {
                        // With no city, the location is cleared by sending empty strings for all
                        // three location fields.
                        locationObj.put("location_uuid", "");
                        locationObj.put("state_location_code", "");
                        locationObj.put("country_location_code", "");
                        payload.put("city_location", locationObj);
                    }
                } else {
                    d("User data save disabled");
                    locationObj.put("location_uuid", "");
                    locationObj.put("state_location_code", "");
                    locationObj.put("country_location_code", "");
                    payload.put("city_location", locationObj);
                }

            } catch (JSONException e) {
                // A JSON error here is only logged, and the fields added so far are still sent.
                d("Failed forming profile JSON");
            }

            try {
                // An explicit key wins; otherwise the profile's current image key, if any, is
                // reused.
                String imageKey = this.alreadyUploadedImageKey;
                if(imageKey == null) {
                    String oldImageKey = BelsatroUtil.text().optString(profile.getImage() != null ? profile.getImage().getImageKey() : null);
                    imageKey = oldImageKey;
                }

                // An empty or missing key sends JSON null for image.
                if(CTextUtils.isEmpty(imageKey)) {
                    payload.put("image", JSONObject.NULL);
                } else {
                    payload.put("image", imageKey);
                }
                d("Json: %s", payload.toString(2));
            } catch (JSONException e) {
                // Unlike the field block above, a failure here aborts setting up the request.
                throw new RuntimeException(e);
            }

            RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
            request.patch(body);

            // Writes the same profile object back to the database before the transaction commits.
            realm.copyToRealmOrUpdate(profile);
        }).runTransactionSync();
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
    public void handleErrorResult(final int statusCode, JSONObject errorResult) {
        if (errorResult != null) {
            d("errorResult: %s", errorResult.toString());
        }
    }

    @Override
    public void onSuccess(int statusCode, Response result) {
        // Success dispatches event 2 with no status or data attached.
        es.dispatchEvent(2);
    }

    @Override
    public void onError(int statusCode, Response result) {
        // Event 3 carries only the HTTP status, in arg1.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = statusCode;
        es.dispatchEvent(msg);
    }
}
