/*
 * Read-only Realm row for one entry in BelsatroContestOrderingData.positions. Its own style and
 * icon are stored next to the position style and icon held there.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * One position of an ordering contest and the votes it gives.
 */
public class BelsatroContestOrderingPositionData extends RealmObject {

    private String title;
    private int votes;
    private BelsatroStyle style;
    private BelsatroImageData icon;

    public String getTitle() {
        return title;
    }

    public int getVotes() {
        return votes;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }
}
