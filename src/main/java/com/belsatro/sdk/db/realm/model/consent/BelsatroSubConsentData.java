/*
 * Read-only Realm row for one consent, implementing BelsatroConsentInterface so code written
 * against the interface can read it. It has no setters, so its fields are filled only from stored
 * or parsed data.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One consent inside a consent screen, of type "primary" or "interest".
 */
public class BelsatroSubConsentData extends RealmObject implements BelsatroConsentInterface {

    /**
     * Primary key: Realm keeps at most one row for each consent key.
     */
    @PrimaryKey
    private String key;
    private String title;
    private String description;
    private BelsatroStyle style;
    private String consentType;
    private boolean defaultSelected;
    private boolean mandatory;
    private int version;
    private String requirementFor;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getConsentType() {
        return consentType;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    /**
     * Not part of BelsatroConsentInterface, so callers need this concrete type to read the
     * mandatory flag.
     */
    public boolean isMandatory() {
        return mandatory;
    }

    public int getVersion() {
        return version;
    }

    public String getRequirementFor() {
        return requirementFor;
    }
}
