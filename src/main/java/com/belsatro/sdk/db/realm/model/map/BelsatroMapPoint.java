/*
 * Holds one latitude and longitude pair as a Realm object, with getters only.
 */
package com.belsatro.sdk.db.realm.model.map;

import io.realm.RealmObject;

/**
 * A position on the map.
 */
public class BelsatroMapPoint extends RealmObject {

    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
