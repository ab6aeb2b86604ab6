/*
 * Forwards the SDK's analytics events, user ID and user properties to Firebase Analytics, but only
 * while analytics consent is granted. The consent flag is read from Realm on first use and cached
 * in a field until updateAnalyticConsent is called again. That call also switches Firebase's own
 * collection on or off to match. Consent counts as granted when every consent or sub-consent whose
 * requirementFor contains "analytics" has a matching user consent that is marked as given.
 */
package com.belsatro.studio.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroAnalyticInterface;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BelsatroFirebaseAnalyticsHelper implements BelsatroAnalyticInterface {
    private static final String TAG = "C-FirebaseAnalyticsHelper";
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Tri-state cache: null means not loaded yet, so the first consent check triggers a Realm
     * read; after that the stored value is reused until updateAnalyticConsent refreshes it.
     */
    private Boolean isAnalyticConsent = null;

    public BelsatroFirebaseAnalyticsHelper(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public boolean isAnalyticConsent() {
        // Lazy load, so callers never see a null result from this method.
        if(isAnalyticConsent == null) updateAnalyticConsent();
        return isAnalyticConsent;
    }

    @Override
    public void onAnalyticEvent(BelsatroAnalytic analytic) {
        // Events without a name are dropped before any bundle work.
        if(analytic.getEventName() == null) return; //Firebase needs event name

        // Builds a new bundle from the event's data, then adds "action", "duration" and "bg" only
        // when present; an empty action and null durations leave those keys out.
        Bundle data = new Bundle(analytic.getData());
        String action = analytic.getAction();
        if(!TextUtils.isEmpty(action)) data.putString("action", action);
        Long fs = analytic.getForegroundDuration();
        if(fs != null) data.putLong("duration", fs);
        Long bg = analytic.getBackgroundDuration();
        if(bg != null) data.putLong("bg", bg);
        // The bundle is built either way, but it is sent only with consent; otherwise the event is
        // silently discarded.
        if(isAnalyticConsent()) firebaseAnalytics.logEvent(analytic.getEventName(), data);
    }

    @Override
    public void setUserID(String userID) {
        if(!isAnalyticConsent()) {
            QLog.d(TAG, "Unable to set user ID, no analytics consent");
            return;
        }
        QLog.d(TAG, "setUserID: %s", userID);
        firebaseAnalytics.setUserId(userID);
    }

    @Override
    public void setUserProperty(String key, String value) {
        if(!isAnalyticConsent()) {
            QLog.d(TAG, "Unable to set user property[%s], no analytics consent", key);
            return;
        }
        QLog.d(TAG, "setAnalyticProperty[%s]", key);
        firebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public void updateAnalyticConsent() {
        QLog.d(TAG, "isAnalyticConsent: LOAD");
        // If the read yields null, for example when no app data row matches the SDK's app key,
        // consent falls back to false.
        isAnalyticConsent = Objects.requireNonNullElse(BelsatroRealmHelper.read((realm) -> {
            BelsatroAppData appData = realm.where(BelsatroAppData.class).equalTo("key", BelsatroSDK.getAppKey()).findFirst();
            if(appData == null) return null;

            String consentRequiredFor = "analytics";

            // Collects the keys of every consent and sub-consent required for analytics; a set, so
            // a key listed by both counts once.
            Set<String> consentsRequiredFor = new HashSet<>();
            for(BelsatroConsentData consent : realm.where(BelsatroConsentData.class).contains("requirementFor", consentRequiredFor).findAll()) {
                consentsRequiredFor.add(consent.getKey());
            }
            for(BelsatroSubConsentData subConsent : realm.where(BelsatroSubConsentData.class).contains("requirementFor", consentRequiredFor).findAll()) {
                consentsRequiredFor.add(subConsent.getKey());
            }

            QLog.d(TAG, "consentsRequiredFor: %s", Arrays.toString(consentsRequiredFor.toArray()) );

            // Removes each required key the user has granted; refused user consents leave their
            // key in place. Example: required {a, b}, only a granted, leaves {b}, so consent is
            // false. If nothing requires analytics the set starts empty and consent is true.
            for (BelsatroUserConsentData consent : realm.where(BelsatroUserConsentData.class).contains("requirementFor", consentRequiredFor).findAll()) {
                if(!consent.isConsent()) continue;

                consentsRequiredFor.remove(consent.getConsentKey());
            }

            QLog.d(TAG, "consentsLeftFor: %s", Arrays.toString(consentsRequiredFor.toArray()) );

            return consentsRequiredFor.isEmpty();
        }).getData(), false);
        QLog.d(TAG, "isAnalyticConsent: %s", isAnalyticConsent);
        // Keeps Firebase's automatic collection in step with the same consent result.
        firebaseAnalytics.setAnalyticsCollectionEnabled(isAnalyticConsent);
    }
}
