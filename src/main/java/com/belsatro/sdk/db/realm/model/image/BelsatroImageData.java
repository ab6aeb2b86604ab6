package com.belsatro.sdk.db.realm.model.image;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.image.BelsatroImageSize;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An image stored on the server, identified by its key.
 */
public class BelsatroImageData extends RealmObject implements ImageIdentifierInterface {

    @PrimaryKey
    private String key;
    private String title;
    private String description;
    private String url;
    /** url of the large variant, if the server has one */
    private String largeUrl;
    /** width / height */
    private double ratio;
    private boolean alpha;

    public static BelsatroImageData getImage(Realm realm, String key) {
        return realm.where(BelsatroImageData.class).equalTo("key", key).findFirst();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Same as getKey(): the key is the image's identifier on the server.
     */
    public String getImageKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getRatio() {
        return ratio;
    }

    public boolean hasAlpha() {
        return alpha;
    }

    /**
     * By url; an image known only by its key (not fetched yet) is looked up by key when shown.
     */
    @Override
    public ImageChooser getImageChooser() {
        return url != null ? ImageChooser.url(url) : ImageChooser.key(key);
    }

    /**
     * The large variant when there is one, else the same as getImageChooser().
     */
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        if (size == BelsatroImageSize.LARGE && largeUrl != null) {
            return ImageChooser.url(largeUrl);
        }
        return getImageChooser();
    }
}
