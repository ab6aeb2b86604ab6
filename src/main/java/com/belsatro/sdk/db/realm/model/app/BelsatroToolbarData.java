/*
 * Holds the toolbar as a Realm object with title and subtitle text, an image and a style. Each
 * field is read-only here and null when absent from the parsed data.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * The app's toolbar: title, subtitle, logo and style.
 */
public class BelsatroToolbarData extends RealmObject {

    private String title;
    private String subtitle;
    private BelsatroImageData image;
    private BelsatroStyle style;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
