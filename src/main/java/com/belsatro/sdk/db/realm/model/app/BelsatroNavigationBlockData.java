/*
 * Holds a block of navigation entries as a Realm object: the ordered entries, a layout
 * orientation, a style, the two highlight colours, and the header and footer strings.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A block of navigation items (a menu or a tab bar), with an optional header and
 * footer article.
 */
public class BelsatroNavigationBlockData extends RealmObject {

    /**
     * Starts as an empty list, so a block built without entries has an empty list rather than
     * null.
     */
    private RealmList<BelsatroNavigationData> navList = new RealmList<>();
    private String orientation;
    private BelsatroStyle style;
    private String startHighlightColor;
    private String endHighlightColor;
    private String header;
    private String footer;

    public RealmList<BelsatroNavigationData> getNavList() {
        return navList;
    }

    public String getOrientation() {
        return orientation;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getStartHighlightColor() {
        return startHighlightColor;
    }

    public String getEndHighlightColor() {
        return endHighlightColor;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }
}
