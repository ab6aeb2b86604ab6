/*
 * Holds one ad as a Realm object, keyed by its key, that pairs an image with the navigation it
 * links to and a display duration.
 */
package com.belsatro.sdk.db.realm.model.ad;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An ad: an image with a link, shown for a number of seconds.
 */
public class AdData extends RealmObject {

    @PrimaryKey
    private String key;
    private BelsatroImageData image;
    private BelsatroNavigationData navigation;
    /**
     * This is a primitive, so an ad parsed without a duration reads as 0.
     */
    private int duration;

    public String getKey() {
        return key;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public int getDuration() {
        return duration;
    }
}
