/*
 * Mutable Realm row that holds the user's answer to one consent and is keyed by the consent key.
 * Its setters fill in the consent's type, version and requirementFor next to the answer and the
 * acceptAll flag.
 */
package com.belsatro.sdk.db.realm.model.consent;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's answer to a consent, stored locally and sent to the server.
 */
public class BelsatroUserConsentData extends RealmObject {

    /**
     * Primary key, so Realm holds at most one answer row for each consent key.
     */
    @PrimaryKey
    private String consentKey;
    private String type;
    private String consentType;
    private int version;
    private boolean consent;
    private boolean acceptAll;
    private String requirementFor;

    public String getConsentKey() {
        return consentKey;
    }

    public void setConsentKey(String consentKey) {
        this.consentKey = consentKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConsentType() {
        return consentType;
    }

    public void setConsentType(String consentType) {
        this.consentType = consentType;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Kept with the answer, so the row shows which consent version the answer belongs to.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isConsent() {
        return consent;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    public boolean isAcceptAll() {
        return acceptAll;
    }

    public void setAcceptAll(boolean acceptAll) {
        this.acceptAll = acceptAll;
    }

    public void setRequirementFor(String requirementFor) {
        this.requirementFor = requirementFor;
    }

    @Override
    public String toString() {
        // Prints all seven fields in declaration order, including requirementFor, which has a
        // setter but no getter here. Null strings print as "null" through string concatenation.
        return "BelsatroUserConsentData{consentKey=" + consentKey + ", type=" + type + ", consentType=" + consentType
                + ", version=" + version + ", consent=" + consent + ", acceptAll=" + acceptAll + ", requirementFor=" + requirementFor + "}";
    }
}
