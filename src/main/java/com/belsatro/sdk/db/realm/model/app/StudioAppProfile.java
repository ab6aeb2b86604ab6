/*
 * Holds the studio app's login and profile setup as a Realm object: a provider key, a Firebase
 * project value, the profile screen's content, and seven switches for which profile fields and
 * actions are enabled.
 */
package com.belsatro.sdk.db.realm.model.app;

import io.realm.RealmObject;

/**
 * The studio app's login provider and which profile fields users may edit.
 */
public class StudioAppProfile extends RealmObject {

    private String providerKey;
    private String firebaseProject;
    private StudioProfilePhase profile;
    /**
     * Each switch is a primitive, so any switch missing from the parsed data reads as false.
     */
    private boolean nameEnabled;
    private boolean emailEnabled;
    private boolean genderEnabled;
    private boolean ageEnabled;
    private boolean cityEnabled;
    private boolean profileImageEnabled;
    private boolean logoutEnabled;

    public String getProviderKey() {
        return providerKey;
    }

    public String getFirebaseProject() {
        return firebaseProject;
    }

    public StudioProfilePhase getProfile() {
        return profile;
    }

    public boolean isNameEnabled() {
        return nameEnabled;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public boolean isGenderEnabled() {
        return genderEnabled;
    }

    public boolean isAgeEnabled() {
        return ageEnabled;
    }

    public boolean isCityEnabled() {
        return cityEnabled;
    }

    public boolean isProfileImageEnabled() {
        return profileImageEnabled;
    }

    public boolean isLogoutEnabled() {
        return logoutEnabled;
    }
}
