/*
 * Holds one consent screen as a Realm object keyed by its key. It carries texts, a style and
 * image, a version number, an article key, four buttons, an ordered list of sub-consents, a
 * default-selected flag and two type strings, all exposed through getters.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A consent screen: texts, buttons and the sub-consents grouped under it. A new
 * version asks the user again.
 */
public class BelsatroConsentData extends RealmObject implements BelsatroConsentInterface {

    /**
     * Realm keeps this key unique among stored consents, so storing another consent with the same
     * key replaces the existing one or clashes with it rather than adding a second.
     */
    @PrimaryKey
    private String key;
    private String title;
    private String description;
    private BelsatroStyle style;
    private BelsatroImageData image;
    /**
     * This is a primitive, so a consent parsed without a version has version 0.
     */
    private int version;
    private String articleKey;
    private String primaryConsentTitle;
    private String legitimateInterestTitle;
    private ConsentButton yesButton;
    private ConsentButton noButton;
    private ConsentButton moreButton;
    private ConsentButton confirmButton;
    /**
     * Starts empty, so a consent without sub-consents gives an empty list rather than null.
     */
    private RealmList<BelsatroSubConsentData> subConsents = new RealmList<>();
    /**
     * Reads as false when the data leaves it out.
     */
    private boolean defaultSelected;
    private String consentType;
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

    public BelsatroImageData getImage() {
        return image;
    }

    public int getVersion() {
        return version;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public String getPrimaryConsentTitle() {
        return primaryConsentTitle;
    }

    public String getLegitimateInterestTitle() {
        return legitimateInterestTitle;
    }

    public ConsentButton getYesButton() {
        return yesButton;
    }

    public ConsentButton getNoButton() {
        return noButton;
    }

    public ConsentButton getMoreButton() {
        return moreButton;
    }

    public ConsentButton getConfirmButton() {
        return confirmButton;
    }

    public RealmList<BelsatroSubConsentData> getSubConsents() {
        return subConsents;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public String getConsentType() {
        return consentType;
    }

    public String getRequirementFor() {
        return requirementFor;
    }
}
