/*
 * Holds the settings of one navigation button, built by chaining setters on an instance from
 * create; BelsatroNavigationView reads them each time it refreshes its content. Own values take
 * precedence there over the navigation entry: a null text falls back to the entry's title, a zero
 * image resource falls back to the entry's icon, and a set click listener replaces opening the
 * entry.
 */
package com.belsatro.sdk.util.view.navigation;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

/**
 * What a {@link BelsatroNavigationView} shows and does: its own text, icon and click, or those of
 * a navigation entry.
 */
public class BelsatroButtonConfig {

    private final String id;
    @Nullable
    private String text;
    /**
     * Only takes effect while the view is marked as in a toolbar; the text is then hidden even
     * when present.
     */
    private boolean hideTextInToolbar = false;
    /**
     * Null means no tint; the view then clears any tint list left from an earlier config.
     */
    @Nullable
    private Integer iconTint;
    /**
     * 0 means no own icon, so the view uses the navigation entry's icon or hides the icon.
     */
    @DrawableRes
    private int imageRes = 0;
    @Nullable
    private View.OnClickListener onClickListener;
    @Nullable
    private BelsatroNavigationData navData;

    private BelsatroButtonConfig(String id) {
        this.id = id;
    }

    public static BelsatroButtonConfig create(String id) {
        return new BelsatroButtonConfig(id);
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getText() {
        return text;
    }

    public BelsatroButtonConfig setText(String text) {
        this.text = text;
        return this;
    }

    public boolean isHideTextInToolbar() {
        return hideTextInToolbar;
    }

    public BelsatroButtonConfig setHideTextInToolbar(boolean hideTextInToolbar) {
        this.hideTextInToolbar = hideTextInToolbar;
        return this;
    }

    @Nullable
    public Integer getIconTint() {
        return iconTint;
    }

    public BelsatroButtonConfig setIconTint(int iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    public int getImageRes() {
        return imageRes;
    }

    public BelsatroButtonConfig setImageRes(@DrawableRes int imageRes) {
        this.imageRes = imageRes;
        return this;
    }

    @Nullable
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public BelsatroButtonConfig setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Nullable
    public BelsatroNavigationData getNavData() {
        return navData;
    }

    public BelsatroButtonConfig setNavData(BelsatroNavigationData navData) {
        this.navData = navData;
        return this;
    }
}
