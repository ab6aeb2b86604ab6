/*
 * Holds one convention venue as a Realm object: the id that time slots point to, plus title,
 * description, article key, navigation, image and style. getImageChooser hands the venue's image
 * to the shared image utility, so a venue can be shown wherever ImageIdentifierInterface is
 * expected.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;

/**
 * A place of a convention; time slots refer to it by id.
 */
public class BelsatroVenueData extends RealmObject implements ImageIdentifierInterface {

    /**
     * This field is not a Realm primary key. BelsatroTimeSlotData.venueID holds the same string to
     * refer back to the venue.
     */
    private String id;
    private String title;
    private String description;
    private String articleKey;
    private BelsatroNavigationData navigation;
    private BelsatroImageData image;
    private BelsatroStyle style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public ImageChooser getImageChooser() {
        // Same delegation as in BelsatroTimeSlotData, so a venue without an image passes null
        // along.
        return BelsatroUtil.image().getImageChooser(image);
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
