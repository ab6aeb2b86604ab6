/*
 * Stores the user's consent choices in Realm and passes consent changes on to analytics, the
 * remote user profile and registered listeners. Each record is built unmanaged and then copied
 * into Realm, either in a new asynchronous transaction or inside a transaction the caller already
 * holds. Only the in-transaction save queues a "consent" analytic event. Queued events are logged
 * and cleared only by updateUserConsents, so callers must call it after saving for events to go
 * out and listeners to hear of the change. The listener set and the event queue are each guarded
 * by synchronizing on themselves.
 */
package com.belsatro.sdk.service.settings;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.user.UpdateUserConsent;
import com.belsatro.sdk.util.BelsatroSimpleResultListener;

import io.realm.Realm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BelsatroConsentSettings {
    private static final String TAG = "C-ConsentSettings";
    /**
     * Listeners notified by updateListeners; because this is a set, adding the same listener twice
     * registers it only once.
     */
    private final Set<BelsatroSimpleResultListener> listeners = new HashSet<>();

    /* --- --- TYPES of CONSENT --- --- */
    public static final String CONSENT = "consent";
    public static final String SUB_CONSENT = "sub-consent";
    /* --- ---             END             --- --- */

    /* --- --- CONSENT TYPES --- --- */
    public static final String CONSENT_TYPE_PRIMARY = "primary";
    public static final String CONSENT_TYPE_INTEREST = "interest";
    /* --- ---             END             --- --- */

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            CONSENT, SUB_CONSENT
    })
    public @interface TypeOfConsent {
    }

    /**
     * SOURCE retention makes this a lint-only check that limits an annotated String to
     * CONSENT_TYPE_PRIMARY or CONSENT_TYPE_INTEREST.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            CONSENT_TYPE_PRIMARY, CONSENT_TYPE_INTEREST
    })
    public @interface ConsentType {
    }

    /* --- --- REQUIREMENTS for CONSENT --- --- */
    public static final String REQUIREMENT_FOR_ADS = "ads";
    public static final String REQUIREMENT_FOR_ANALYTICS = "analytics";
    public static final String REQUIREMENT_FOR_IMAGES = "images";
    /* --- ---             END           --- --- */

    private final List<CABuilder> analyticList = new ArrayList<>();

    public void addOnConsentChangeListener(BelsatroSimpleResultListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeOnConsentChangeListener(BelsatroSimpleResultListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Builds an unmanaged record. BelsatroConsentData instances are tagged CONSENT; any other
     * BelsatroConsentInterface is tagged SUB_CONSENT.
     */
    private BelsatroUserConsentData internalMakeUserConsentData(BelsatroConsentInterface belsatroConsent, boolean consent, boolean acceptAll) {
        String consentKey = belsatroConsent.getKey();
        BelsatroUserConsentData consentData = new BelsatroUserConsentData();
        consentData.setConsentKey(consentKey);
        consentData.setConsent(consent);
        consentData.setConsentType(belsatroConsent.getConsentType());
        consentData.setVersion(belsatroConsent.getVersion());
        consentData.setAcceptAll(acceptAll);
        consentData.setRequirementFor(belsatroConsent.getRequirementFor());
        if (belsatroConsent instanceof BelsatroConsentData) {
            consentData.setType(CONSENT);
        } else {
            consentData.setType(SUB_CONSENT);
        }
        return consentData;
    }

    private static void internalConsentSaveInTransaction(@NonNull BelsatroUserConsentData userConsentData, Realm r) {
        // copyToRealmOrUpdate replaces any stored record that has the same primary key, so saving
        // a consent again overwrites the earlier choice.
        r.copyToRealmOrUpdate(userConsentData);
    }

    /**
     * Writes the record in its own asynchronous transaction and queues no analytic event, unlike
     * saveConsentInTransaction.
     */
    public void saveConsent(@NonNull BelsatroConsentInterface belsatroConsent, boolean consent, boolean acceptAll) {
        BelsatroUserConsentData userConsentData = internalMakeUserConsentData(belsatroConsent, consent, acceptAll);
        BelsatroRealmHelper.transaction(r -> {
            internalConsentSaveInTransaction(userConsentData, r);
        }).runTransactionAsync();
    }

    /**
     * Must run inside the caller's open Realm transaction r, so the write commits with that
     * transaction. The analytic event is queued at once, whatever the transaction's outcome, and
     * is logged only at the next updateUserConsents.
     */
    public void saveConsentInTransaction(@NonNull BelsatroConsentInterface belsatroConsent, boolean consent, boolean acceptAll, Realm r) {
        BelsatroUserConsentData userConsentData = internalMakeUserConsentData(belsatroConsent, consent, acceptAll);
        internalConsentSaveInTransaction(userConsentData, r);
        queueConsentAnalytic(belsatroConsent, consent);
    }

    /**
     * Logs and empties the queue under one lock, so an event queued concurrently waits for the
     * next call rather than being dropped by clear or logged twice.
     */
    private void logAnalytics() {
        synchronized (analyticList) {
            for (CABuilder analytic : analyticList) {
                analytic.log();
            }
            analyticList.clear();
        }
    }

    private void queueConsentAnalytic(BelsatroConsentInterface belsatroConsent, boolean consent) {
        if (belsatroConsent == null) return;
        String consentKey = belsatroConsent.getKey();
        // Example: granting a consent with key k queues event "consent" with key=k and
        // int_consent=1; refusing it gives int_consent=0.
        CABuilder analytic = BelsatroAnalytic.event("consent")
                .addData("key", consentKey)
                .addData("int_consent", consent ? 1 : 0);
        synchronized (analyticList) {
            analyticList.add(analytic);
        }
    }

    /**
     * Callbacks run on the thread that called updateUserConsents, while the listener set's lock is
     * held.
     */
    private void updateListeners() {
        synchronized (listeners) {
            for (BelsatroSimpleResultListener l : listeners) {
                l.onResult();
            }
        }
    }

    public void updateUserConsents() {
        BelsatroAnalyticService.updateAnalyticConsent();
        BelsatroSettings.user().updateMyProfileToFirebase();
        // The remote consent sync runs only for a logged-in user, and only after the asynchronous
        // count finds at least one stored consent record; a count of zero sends nothing.
        if (BelsatroSettings.user().isLoggedIn()) {
            BelsatroRealmHelper
                    .transaction(r -> {
                        long nrOfConsents = r.where(BelsatroUserConsentData.class).count();
                        return nrOfConsents > 0;
                    })
                    .onResult(hasConsents -> {
                        // Boolean.TRUE.equals treats a null transaction result the same as finding
                        // no consents.
                        if (Boolean.TRUE.equals(hasConsents)) {
                            new UpdateUserConsent()
                                    .setOnAfterRequestListener(success -> {
                                        QLog.d(TAG, "updateUserConsent(): %s", success);
                                    })
                                    .runRequest();
                        }
                    })
                    .runTransactionAsync();
        }

        // Runs right after the asynchronous check starts, without waiting for it or the request,
        // so logged events and listener callbacks can come before the server update.
        logAnalytics();
        updateListeners();
    }
}
