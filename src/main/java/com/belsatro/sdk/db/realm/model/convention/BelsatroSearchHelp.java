package com.belsatro.sdk.db.realm.model.convention;

import io.realm.RealmObject;

/**
 * A suggested search term (map and convention search).
 */
public class BelsatroSearchHelp extends RealmObject {

    private String term;

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
