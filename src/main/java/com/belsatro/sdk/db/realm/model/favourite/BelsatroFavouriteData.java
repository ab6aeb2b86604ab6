package com.belsatro.sdk.db.realm.model.favourite;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Something the user marked as a favourite: the key of the item and its type ("mapItem" for a map
 * marker).
 */
public class BelsatroFavouriteData extends RealmObject {

    @PrimaryKey
    private String key;
    private String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }
}
