package com.belsatro.sdk.db.realm.model.app;

import io.realm.RealmObject;

/**
 * Whether a newer app version is "suggested" or "forced".
 */
public class BelsatroUpdatePolicy extends RealmObject {

    private String policy;

    public String getPolicy() {
        return policy;
    }
}
