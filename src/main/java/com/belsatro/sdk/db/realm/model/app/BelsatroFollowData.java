/*
 * Holds a follow button as a Realm object: the key of the topic it refers to, a label for each of
 * its two states, and its style.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * A follow button for a topic.
 */
public class BelsatroFollowData extends RealmObject {

    private String topicKey;
    private String followText;
    private String unfollowText;
    private BelsatroStyle style;

    public String getTopicKey() {
        return topicKey;
    }

    public String getFollowText() {
        return followText;
    }

    public String getUnfollowText() {
        return unfollowText;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
