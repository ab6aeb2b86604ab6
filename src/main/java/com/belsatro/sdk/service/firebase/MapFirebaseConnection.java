package com.belsatro.sdk.service.firebase;

/**
 * Live updates of one map, at "maps/<key>".
 */
public class MapFirebaseConnection extends FirebaseConnection {

    private MapFirebaseConnection(String mapKey) {
        super("maps/" + mapKey);
    }

    public static MapFirebaseConnection init(String mapKey) {
        return new MapFirebaseConnection(mapKey);
    }
}
