package com.belsatro.sdk.db.realm.model.map;

import io.realm.RealmObject;

/**
 * What a map screen offers (map, list, search) and how the map may be moved and zoomed.
 */
public class BelsatroMapControlData extends RealmObject {

    private boolean mapEnabled;
    private boolean listEnabled;
    private boolean searchEnabled;
    private boolean bottomDrawer;
    /** "list" starts in the list, anything else on the map */
    private String startMode;
    /** a marker's navigation link opens natively instead of the bottom sheet */
    private boolean isMarkerNativeNavigationLink;
    private int zoomMin;
    private int zoomMax;
    private int zoomStart;
    private boolean mapMoveEnabled;
    private boolean nativeToolbar;
    private boolean zoomEnabled;

    public boolean isMapEnabled() {
        return mapEnabled;
    }

    public boolean isListEnabled() {
        return listEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isBottomDrawer() {
        return bottomDrawer;
    }

    public String getStartMode() {
        return startMode;
    }

    public boolean getIsMarkerNativeNavigationLink() {
        return isMarkerNativeNavigationLink;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public int getZoomStart() {
        return zoomStart;
    }

    public boolean isMapMoveEnabled() {
        return mapMoveEnabled;
    }

    public boolean isNativeToolbar() {
        return nativeToolbar;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
}
