package com.belsatro.sdk.db.realm.model.purchase;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A purchase the user made in a shop, e.g. paid votes for a participant.
 */
public class BelsatroPurchaseData extends RealmObject {

    @PrimaryKey
    private String key;
    /** title of the bought package */
    private String title;
    private String packageKey;
    private String participantKey;
    /** "pending" until the purchase has been handled */
    private String status;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public String getStatus() {
        return status;
    }
}
