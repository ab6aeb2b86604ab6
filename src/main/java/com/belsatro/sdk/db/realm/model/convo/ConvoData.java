package com.belsatro.sdk.db.realm.model.convo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A conversation (chat with a bot); its channels and messages are stored apart.
 */
public class ConvoData extends RealmObject {

    @PrimaryKey
    private String key;
}
