package com.belsatro.sdk.db.realm.model.feed;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A notification topic the user can follow.
 */
public class TopicData extends RealmObject {

    @PrimaryKey
    private String topicKey;
    /** null until the user's choice is known */
    private Boolean following;

    public static TopicData getTopic(Realm realm, String topicKey) {
        return realm.where(TopicData.class).equalTo("topicKey", topicKey).findFirst();
    }

    public String getTopicKey() {
        return topicKey;
    }

    public Boolean isFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }
}
