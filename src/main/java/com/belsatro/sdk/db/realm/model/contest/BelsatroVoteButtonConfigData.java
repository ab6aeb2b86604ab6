/*
 * Icons and style of a contest's vote button, reached through BelsatroContestConfig.getVoteButton.
 * It has no setters, so values come only from stored or parsed data.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

public class BelsatroVoteButtonConfigData extends RealmObject {

    private BelsatroImageData icon;
    private BelsatroImageData votedIcon;
    private BelsatroStyle style;

    public BelsatroImageData getIcon() {
        return icon;
    }

    public BelsatroImageData getVotedIcon() {
        return votedIcon;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
