/*
 * Holds the signed-in user's profile as a Realm object under its primary key, with contact data,
 * city, image and an anonymous flag. getMyProfile looks it up by user key in an open Realm. The
 * year of birth is stored as text and only turned into a Date when read. The image goes through
 * the shared image utility to build a chooser for display.
 */
package com.belsatro.sdk.db.realm.model.user;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

/**
 * The signed-in user's profile.
 */
public class BelsatroMyProfile extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    private String name;
    private String fullName;
    private String email;
    private String gender;
    private String ageGroup;
    private String phoneNumber;
    private String yearOfBirth;
    private BelsatroCityLocationData city;
    private BelsatroImageData image;
    /**
     * The JSON name is "is_anonymous", while the field and its accessors drop the "is_" prefix.
     */
    @SerializedName("is_anonymous")
    private boolean anonymous;
    private Date internalUpdateTime;

    /**
     * Returns null when no profile with that key is stored. The result is tied to the given Realm
     * and the thread it was opened on.
     */
    public static BelsatroMyProfile getMyProfile(Realm realm, String userKey) {
        return realm.where(BelsatroMyProfile.class).equalTo("key", userKey).findFirst();
    }

    public String getKey() {
        return key;
    }

    /**
     * Realm does not allow changing the primary key of an object that is already stored. Setters
     * on a stored object need an open write transaction.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAgeGroup() {
        return ageGroup;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public BelsatroCityLocationData getCity() {
        return city;
    }

    public void setCity(BelsatroCityLocationData city) {
        this.city = city;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    /**
     * The year of birth as January 1st of that year, or null when unset.
     */
    public Date getYearOfBirth() {
        // The setter takes a String but the getter returns a Date. The raw text has no getter of
        // its own.
        if (yearOfBirth == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // clear() resets every field first. Otherwise month, day and time would keep the
            // current date's values. "1990" gives 1 January 1990, 00:00, in the default time zone.
            calendar.clear();
            calendar.set(Calendar.YEAR, Integer.parseInt(yearOfBirth));
            return calendar.getTime();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param yearOfBirth the year as digits, e.g. "1990"
     */
    public void setYearOfBirth(String yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(image);
    }
}
