/*
 * Holds four int sides as a Realm object. Any side the data leaves out is 0, the same as an
 * explicit 0.
 */
package com.belsatro.sdk.db.realm.model.article;

import io.realm.RealmObject;

/**
 * Four sides in dp: margins, paddings or corner radii.
 */
public class BelsatroRectangle extends RealmObject {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
