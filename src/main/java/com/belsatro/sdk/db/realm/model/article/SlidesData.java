package com.belsatro.sdk.db.realm.model.article;

import io.realm.RealmObject;

/**
 * How a slide stack changes slides: the interval in ms and whether dots are shown.
 */
public class SlidesData extends RealmObject {

    private int duration;
    private boolean showBalls;

    public int getDuration() {
        return duration;
    }

    public boolean isShowBalls() {
        return showBalls;
    }
}
