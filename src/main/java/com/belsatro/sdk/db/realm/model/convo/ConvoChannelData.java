package com.belsatro.sdk.db.realm.model.convo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One of the user's channels in a conversation.
 */
public class ConvoChannelData extends RealmObject {

    @PrimaryKey
    private String key;
    private String title;
    /** set by the request, not in the channel JSON */
    private String convoKey;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setConvoKey(String convoKey) {
        this.convoKey = convoKey;
    }
}
