package com.belsatro.sdk.db.realm.model.convo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One message of a conversation channel, from the user or the bot.
 */
public class ConvoMessageData extends RealmObject {

    @PrimaryKey
    private String key;
    private String message;
    /** set by the request, not in the message JSON */
    private String channelKey;

    public String getMessage() {
        return message;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }
}
