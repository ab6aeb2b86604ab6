/*
 * Read-only label and style of one consent-screen button, stored in Realm with no primary key and
 * no setters.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * A button of the consent screen.
 */
public class ConsentButton extends RealmObject {

    private String text;
    private BelsatroStyle style;

    public String getText() {
        return text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
