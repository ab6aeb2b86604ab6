/*
 * Keeps a list of images as a Realm record keyed by listID, along with the token for the next page
 * and a local update time. The images are held in a RealmSet, so adding the same image twice keeps
 * only one entry.
 */
package com.belsatro.sdk.db.realm.model.image;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmSet;
import io.realm.annotations.PrimaryKey;

/**
 * A list of images, such as a user's own images (listID = user key), fetched page by page.
 */
public class BelsatroImageList extends RealmObject implements DataUpdateInterface {

    /**
     * The JSON name is list_id, but getImageList queries by the Java field name listID.
     */
    @PrimaryKey
    @SerializedName("list_id")
    private String listID;
    private RealmSet<BelsatroImageData> images = new RealmSet<>();
    /** key of the next page, null on the last page */
    private String nextToken;
    private Date internalUpdateTime;

    public static BelsatroImageList getImageList(Realm realm, String listId) {
        return realm.where(BelsatroImageList.class).equalTo("listID", listId).findFirst();
    }

    public void setListID(String listID) {
        this.listID = listID;
    }

    public RealmSet<BelsatroImageData> getImages() {
        return images;
    }

    public void setImages(RealmSet<BelsatroImageData> images) {
        this.images = images;
    }

    /**
     * An unmanaged list can be changed directly; a managed one must be changed inside a Realm
     * write transaction.
     */
    public void addImage(BelsatroImageData image) {
        images.add(image);
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    /**
     * The class never sets this itself; until a caller stamps it, getInternalUpdateTime returns
     * null.
     */
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
