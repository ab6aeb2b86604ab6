package com.belsatro.sdk.db.realm.model.map;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One overlay of a map: a point, polyline, polygon or circle, with the content shown for it.
 */
public class BelsatroMapMarkerData extends RealmObject {

    @PrimaryKey
    private String key;
    private String mapKey;
    /** "point", "polyline", "polygon" or "circle" */
    private String type;
    private String title;
    private String description;
    /** extra words the map search matches */
    private String searchTerms;
    /** article key */
    private String article;
    private BelsatroNavigationData navigation;
    private BelsatroImageData image;
    private BelsatroImageData markerIcon;
    private BelsatroStyle style;
    private RealmList<BelsatroMapPoint> points = new RealmList<>();
    /** circle radius in metres */
    private int radius;
    /** zoom levels the overlay is shown at; 0 for the map's own limits */
    private int zoomMin;
    private int zoomMax;

    /**
     * The user's favourite for the marker, or null when it is not a favourite.
     */
    public static BelsatroFavouriteData isFavourite(String markerKey, Realm realm) {
        return realm.where(BelsatroFavouriteData.class)
                .equalTo("type", "mapItem")
                .equalTo("key", markerKey)
                .findFirst();
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArticle() {
        return article;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroImageData getMarkerIcon() {
        return markerIcon;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public RealmList<BelsatroMapPoint> getPoints() {
        return points;
    }

    public int getRadius() {
        return radius;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }
}
