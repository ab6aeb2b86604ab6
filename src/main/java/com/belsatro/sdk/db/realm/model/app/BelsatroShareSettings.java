package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * How the app shares content: the web address links point to and the share button.
 */
public class BelsatroShareSettings extends RealmObject {

    private String webUrl;
    private String shareButtonText;
    private BelsatroImageData icon;

    public String getWebUrl() {
        return webUrl;
    }

    public String getShareButtonText() {
        return shareButtonText;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }
}
