/*
 * Holds one convention day as a Realm object with an id, title, start and end dates, texts above
 * and below, and a style. Only the id, title and dates can be set here; the texts and style have
 * getters only.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import java.util.Date;

import io.realm.RealmObject;

/**
 * One day of a convention; time slots refer to it by id.
 */
public class BelsatroConventionDayData extends RealmObject {

    /**
     * This field is not marked as a primary key, so Realm does not enforce unique day ids.
     */
    private String id;
    private String title;
    private Date start;
    private Date end;
    private String topText;
    private String bottomText;
    private BelsatroStyle style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
