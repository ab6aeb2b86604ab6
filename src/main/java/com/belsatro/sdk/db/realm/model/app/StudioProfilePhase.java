/*
 * Holds the profile screen's content as a Realm object: a title, a description, an article string,
 * a style, and a powered-by flag with its link.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * The texts, article and style of the profile screen.
 */
public class StudioProfilePhase extends RealmObject {

    private String title;
    private String description;
    private String article;
    private BelsatroStyle style;
    /**
     * This is a primitive, so it reads as false when the data leaves it out. The link beside it is
     * a separate string that may be null.
     */
    private boolean poweredByBelsatro;
    private String poweredByBelsatroLink;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArticle() {
        return article;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public boolean isPoweredByBelsatro() {
        return poweredByBelsatro;
    }

    public String getPoweredByBelsatroLink() {
        return poweredByBelsatroLink;
    }
}
