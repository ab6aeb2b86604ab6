/*
 * Holds one navigation entry as a Realm object: a title, an icon, an internal URL and a screen
 * key. The first three are settable, and the class also provides a factory for its click listener.
 */
package com.belsatro.sdk.db.realm.model.app;

import android.view.View;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * A navigation item: a title and icon that open a belsatro:// link or a screen.
 */
public class BelsatroNavigationData extends RealmObject {

    private String internalUrl;
    private String title;
    private BelsatroImageData icon;
    private String screenKey;

    public String getInternalUrl() {
        return internalUrl;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public String getScreenKey() {
        return screenKey;
    }

    public View.OnClickListener getOnBelsatroClickListener() {
        // Builds a new OnBelsatroContentClick on every call and passes this entry to it through
        // setData, whose result is returned as the listener.
        return new OnBelsatroContentClick().setData(this);
    }
}
