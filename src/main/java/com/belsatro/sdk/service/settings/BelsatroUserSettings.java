package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.firebase.UserMyProfileFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.service.web.request.user.ProviderAnonymousRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.RefreshTokenRequest;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * The signed-in user's session: the user key, the anonymous flag, the display name and the access
 * and refresh tokens, all kept in preferences. The profile itself is stored in Realm.
 */
public class BelsatroUserSettings {

    private static final String TAG = "C-UserSettings";

    private static final String USER_KEY = "belsatro_user_key";
    private static final String USER_ANONYMOUS = "belsatro_user_anonymous";
    private static final String USER_FULL_NAME = "belsatro_user_full_name";
    private static final String ACCESS_TOKEN = "belsatro_access_token";
    private static final String REFRESH_TOKEN = "belsatro_refresh_token";

    /**
     * An access token that ends within this time is refreshed already.
     */
    private static final long TOKEN_EXPIRY_MARGIN = TimeUnit.MINUTES.toMillis(5);

    private final List<BelsatroResultListener<BelsatroMyProfile>> userUpdateListeners = new ArrayList<>();

    public String getMyUserKey() {
        return BelsatroSettings.preferences().loadString(USER_KEY, null);
    }

    /**
     * Logged in means a user key and an access token are stored, whether the user is anonymous or not.
     */
    public boolean isLoggedIn() {
        return !CTextUtils.isEmpty(getMyUserKey()) && !CTextUtils.isEmpty(getAccessToken());
    }

    /**
     * A user who never logged in counts as anonymous.
     */
    public boolean isAnonymous() {
        return BelsatroSettings.preferences().loadBoolean(USER_ANONYMOUS, true);
    }

    public String getAccessToken() {
        return BelsatroSettings.preferences().loadString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken) {
        BelsatroSettings.preferences().storeString(ACCESS_TOKEN, accessToken);
    }

    public String getRefreshToken() {
        return BelsatroSettings.preferences().loadString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String refreshToken) {
        BelsatroSettings.preferences().storeString(REFRESH_TOKEN, refreshToken);
    }

    /**
     * The device token is the SDK's own device id.
     */
    public String getDeviceToken() {
        return BelsatroSettings.config().getDeviceID();
    }

    public String getFullName() {
        return BelsatroSettings.preferences().loadString(USER_FULL_NAME, null);
    }

    public void setFullName(String fullName) {
        BelsatroSettings.preferences().storeString(USER_FULL_NAME, fullName);
    }

    public String generateRandomUsername() {
        return "user" + (1000 + new Random().nextInt(9000));
    }

    /**
     * Returns an unmanaged copy of the stored profile of the current user, or null.
     */
    public BelsatroMyProfile getMyProfile(Realm realm) {
        String userKey = getMyUserKey();
        if (CTextUtils.isEmpty(userKey)) {
            return null;
        }
        BelsatroMyProfile profile = BelsatroMyProfile.getMyProfile(realm, userKey);
        if (profile == null) {
            return null;
        }
        return realm.copyFromRealm(profile);
    }

    /**
     * Makes the given profile the current user and tells the update listeners on the UI thread.
     */
    public void updateMyProfile(BelsatroMyProfile profile) {
        if (profile == null) {
            return;
        }
        BelsatroSettings.preferences().storeString(USER_KEY, profile.getKey());
        BelsatroSettings.preferences().storeBoolean(USER_ANONYMOUS, profile.isAnonymous());
        if (!CTextUtils.isEmpty(profile.getFullName())) {
            setFullName(profile.getFullName());
        }
        notifyUserUpdate(profile);
    }

    /**
     * Writes the user key and name under the Firebase user, when the app gave a Firebase bridge
     * and a Firebase user is signed in.
     */
    public void updateMyProfileToFirebase() {
        FirebaseConnectionInterface firebase = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebase == null || !isLoggedIn()) {
            return;
        }
        String firebaseUserId = firebase.getFirebaseUserID();
        if (CTextUtils.isEmpty(firebaseUserId)) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("key", getMyUserKey());
        values.put("full_name", getFullName());
        values.put("is_anonymous", isAnonymous());
        UserMyProfileFirebaseConnection.init(firebaseUserId).update(values);
    }

    public void onUserUpdate(BelsatroResultListener<BelsatroMyProfile> listener) {
        synchronized (userUpdateListeners) {
            if (!userUpdateListeners.contains(listener)) {
                userUpdateListeners.add(listener);
            }
        }
    }

    public void removeOnUserUpdateListener(BelsatroResultListener<BelsatroMyProfile> listener) {
        synchronized (userUpdateListeners) {
            userUpdateListeners.remove(listener);
        }
    }

    private void notifyUserUpdate(BelsatroMyProfile profile) {
        final List<BelsatroResultListener<BelsatroMyProfile>> listeners;
        synchronized (userUpdateListeners) {
            listeners = new ArrayList<>(userUpdateListeners);
        }
        BelsatroWorkService.runOnUiThread(() -> {
            for (BelsatroResultListener<BelsatroMyProfile> listener : listeners) {
                listener.onResult(profile);
            }
        });
    }

    /**
     * Reads an auth or profile response on the request thread:
     * {"access_token": .., "refresh_token": .., "profile": {..}}. Tokens are stored when present.
     * The profile is the "profile" object or, without one, the response itself when it holds a
     * "key"; it is stored in Realm and becomes the current user.
     */
    public void handleAuthApiResponseSync(JsonReader reader) {
        if (reader == null) {
            return;
        }
        JsonObject json = BelsatroUtil.api().readJsonObject(reader);
        if (json == null) {
            return;
        }
        String accessToken = getString(json, "access_token");
        if (!CTextUtils.isEmpty(accessToken)) {
            setAccessToken(accessToken);
        }
        String refreshToken = getString(json, "refresh_token");
        if (!CTextUtils.isEmpty(refreshToken)) {
            setRefreshToken(refreshToken);
        }

        JsonObject profileJson = null;
        if (json.has("profile") && json.get("profile").isJsonObject()) {
            profileJson = json.getAsJsonObject("profile");
        } else if (json.has("key")) {
            profileJson = json;
        }
        if (profileJson == null) {
            return;
        }
        BelsatroMyProfile profile = BelsatroRealm.getGsonParser().fromJson(profileJson, BelsatroMyProfile.class);
        if (profile == null || CTextUtils.isEmpty(profile.getKey())) {
            return;
        }
        profile.setInternalUpdateTime(new Date());
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(profile);
        }).runTransactionSync();
        updateMyProfile(profile);
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Refreshes the tokens when the access token has expired, ends within the margin, or carries
     * no readable expiry time.
     */
    public void checkAccessToken() {
        String accessToken = getAccessToken();
        if (CTextUtils.isEmpty(accessToken)) {
            return;
        }
        JwtTokenHelper jwt = new JwtTokenHelper(accessToken, null);
        jwt.decodeToken(accessToken);
        long expiresAt = TimeUnit.SECONDS.toMillis(jwt.getPayload().optLong("exp", 0));
        if (expiresAt - TOKEN_EXPIRY_MARGIN > System.currentTimeMillis()) {
            QLog.d(TAG, "Access token valid until %s", new Date(expiresAt));
            return;
        }
        QLog.d(TAG, "Access token expired, refreshing");
        new RefreshTokenRequest().runRequest();
    }

    /**
     * Forgets the session: the tokens, the user key, the anonymous flag and the name. Listeners
     * receive null.
     */
    public void logout() {
        BelsatroSettings.preferences().storeString(ACCESS_TOKEN, null);
        BelsatroSettings.preferences().storeString(REFRESH_TOKEN, null);
        BelsatroSettings.preferences().storeString(USER_KEY, null);
        BelsatroSettings.preferences().storeBoolean(USER_ANONYMOUS, true);
        BelsatroSettings.preferences().storeString(USER_FULL_NAME, null);
        notifyUserUpdate(null);
    }

    /**
     * Registers with an alternative provider. The provider id is the app's provider key followed
     * by the caller's provider key.
     */
    public void loginProvider(String settingsProviderKey, String providerKey, ProviderRegistrationRequest.ProviderPayloadBuilder providerPayload, BelsatroLoginListener listener) {
        String providerID = (settingsProviderKey != null ? settingsProviderKey : "") + providerKey;
        new ProviderRegistrationRequest(providerID, null, providerPayload)
                .setOnSuccessListener(() -> {
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                })
                .setOnErrorListener(errorCode -> {
                    if (listener != null) {
                        listener.onLoginFail(errorCode);
                    }
                })
                .runRequest();
    }

    /**
     * Registers an anonymous user. The listener is called on the UI thread with the HTTP status;
     * a failure carries the server's provider error when one was sent.
     */
    public void loginProviderAnonymous(String providerKey, BelsatroProviderRegisterListener listener) {
        new ProviderAnonymousRegistrationRequest(providerKey) {
            private ProviderError registerError;

            @Override
            public void handleRegisterErrors(int statusCode, ProviderError providerError) {
                registerError = providerError;
            }

            @Override
            public void onSuccess(int statusCode, Response result) {
                super.onSuccess(statusCode, result);
                if (listener != null) {
                    listener.onRegisterSuccess(statusCode);
                }
            }

            @Override
            public void onError(int statusCode, Response result) {
                super.onError(statusCode, result);
                if (listener != null) {
                    listener.onRegisterFail(statusCode, registerError);
                }
            }
        }.runRequest();
    }
}
