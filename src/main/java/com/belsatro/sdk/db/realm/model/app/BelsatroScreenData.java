package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A screen of the app, shown by key: its toolbar, side menu, navigation block and
 * the belsatro:// content it shows (empty = the first navigation entry).
 */
public class BelsatroScreenData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    private BelsatroStyle style;
    private BelsatroToolbarData toolbar;
    private BelsatroNavigationBlockData menu;
    private BelsatroNavigationBlockData navigation;
    private String internalUrl;
    private Date internalUpdateTime;

    public static BelsatroScreenData getScreen(Realm realm, String key) {
        return realm.where(BelsatroScreenData.class).equalTo("key", key).findFirst();
    }

    /**
     * Reads the screen JSON, which has the model's own shape, and stamps it as fetched now. Runs
     * inside the caller's transaction.
     * JSON keys: key, style, toolbar {title, subtitle, image, style}, menu and navigation
     * {nav_list [{title, icon, internal_url, screen_key}], orientation, style,
     * start_highlight_color, end_highlight_color, header, footer}, internal_url.
     */
    public static BelsatroScreenData readScreenData(Realm realm, JsonReader reader) {
        BelsatroScreenData screenData = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroScreenData.class);
        if (screenData != null) {
            screenData.internalUpdateTime = new Date();
        }
        return screenData;
    }

    public String getKey() {
        return key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroToolbarData getToolbar() {
        return toolbar;
    }

    public BelsatroNavigationBlockData getMenu() {
        return menu;
    }

    public BelsatroNavigationBlockData getNavigation() {
        return navigation;
    }

    public String getInternalUrl() {
        return internalUrl;
    }

    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }
}
