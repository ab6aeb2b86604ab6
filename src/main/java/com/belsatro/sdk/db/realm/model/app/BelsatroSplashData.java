/*
 * Holds the splash screen as a Realm object whose only content is one image.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * The app's splash screen.
 */
public class BelsatroSplashData extends RealmObject {

    private BelsatroImageData image;

    public BelsatroImageData getImage() {
        return image;
    }
}
