/*
 * Holds the top-level description of one app as a Realm object keyed by its key, linking the
 * nested config, navigation, branding, sharing, profile, consent and update-policy objects.
 * readAppData builds an instance from a Gson JsonReader and stamps internalUpdateTime, and
 * getAppData looks a stored copy up again by key. The update time is exposed through
 * DataUpdateInterface and is set in readAppData rather than taken from the listed JSON keys.
 * Custom data stays a raw string until getCustomData parses it.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One app: its branding, start navigation, configuration and consents.
 */
public class BelsatroAppData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    private String title;
    private BelsatroAppConfig config;
    private BelsatroNavigationData defaultNavItem;
    private String fallbackScreen;
    private BelsatroImageData image;
    private BelsatroSplashData splash;
    private BelsatroToolbarData toolbarData;
    private BelsatroShareSettings shareSettings;
    private StudioAppProfile studioAppProfile;
    private ConsentSettingsData consent;
    private BelsatroUpdatePolicy updatePolicy;
    @JsonAdapter(BelsatroRealm.JsonTextAdapter.class)
    private String customData;
    private Date internalUpdateTime;

    public static BelsatroAppData getAppData(Realm realm, String appKey) {
        // Looks the app up by its primary key in the given Realm and returns null when none is
        // stored. The result is a managed object, so it belongs to that Realm and its thread.
        return realm.where(BelsatroAppData.class).equalTo("key", appKey).findFirst();
    }

    /**
     * Reads the app JSON, which has the model's own shape, and stamps it as fetched now.
     * JSON keys: key, title, config {app_wide_topic, data_service_enabled,
     * contest_firebase_connection, login_required_at_startup}, default_nav_item, fallback_screen,
     * image, splash {image}, toolbar_data {title, subtitle, image, style}, share_settings
     * {web_url, share_button_text, icon}, studio_app_profile {provider_key, firebase_project,
     * profile, name_enabled, email_enabled, gender_enabled, age_enabled, city_enabled,
     * profile_image_enabled, logout_enabled}, consent {start_consent, register_consent},
     * update_policy {policy}, custom_data (object).
     */
    public static BelsatroAppData readAppData(JsonReader reader) {
        // Gson builds a plain object outside any Realm. It yields null when the reader holds a
        // JSON null, and the check below passes that null straight through.
        BelsatroAppData appData = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroAppData.class);
        if (appData != null) {
            // Stamped with the device clock at parse time, so the value records when the data was
            // fetched, not when the server changed it.
            appData.internalUpdateTime = new Date();
        }
        return appData;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public BelsatroAppConfig getConfig() {
        return config;
    }

    /**
     * On a stored, managed instance this must run inside a Realm write transaction.
     */
    public void setConfig(BelsatroAppConfig config) {
        this.config = config;
    }

    public BelsatroNavigationData getDefaultNavItem() {
        return defaultNavItem;
    }

    public String getFallbackScreen() {
        return fallbackScreen;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroSplashData getSplash() {
        return splash;
    }

    public BelsatroToolbarData getToolbarData() {
        return toolbarData;
    }

    public BelsatroShareSettings getShareSettings() {
        return shareSettings;
    }

    public StudioAppProfile getStudioAppProfile() {
        return studioAppProfile;
    }

    public ConsentSettingsData getConsent() {
        return consent;
    }

    public BelsatroUpdatePolicy getUpdatePolicy() {
        return updatePolicy;
    }

    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    /**
     * Parses the stored string anew on each call, so edits to the returned JSONObject are not
     * written back. A null result means either there is no custom data or the text is not valid
     * JSON.
     */
    public JSONObject getCustomData() {
        if (customData == null) {
            return null;
        }
        try {
            return new JSONObject(customData);
        } catch (JSONException e) {
            return null;
        }
    }
}
