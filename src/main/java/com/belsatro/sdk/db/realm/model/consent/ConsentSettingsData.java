package com.belsatro.sdk.db.realm.model.consent;

import io.realm.RealmObject;

/**
 * The consents an app asks for: at start and at registration.
 */
public class ConsentSettingsData extends RealmObject {

    private BelsatroConsentData startConsent;
    private BelsatroConsentData registerConsent;

    public BelsatroConsentData getStartConsent() {
        return startConsent;
    }

    public BelsatroConsentData getRegisterConsent() {
        return registerConsent;
    }
}
