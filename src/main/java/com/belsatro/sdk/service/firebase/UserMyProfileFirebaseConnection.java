/*
 * Ties a FirebaseConnection to the user's own node and adds writes to it. update merges values at
 * that path, and deleteInFirebase removes the node and reports success through a result listener.
 * Both look up the configured interface on each call.
 */
package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.util.Map;

/**
 * The signed-in Firebase user's own data, at "users/<firebase user id>".
 */
public class UserMyProfileFirebaseConnection extends FirebaseConnection {

    private UserMyProfileFirebaseConnection(String firebaseUserId) {
        super("users/" + firebaseUserId);
    }

    public static UserMyProfileFirebaseConnection init(String firebaseUserId) {
        return new UserMyProfileFirebaseConnection(firebaseUserId);
    }

    public void update(Map<String, Object> values) {
        FirebaseConnectionInterface firebase = BelsatroSettings.config().getFirebaseConnectionInterface();
        // Without a Firebase connection the values are silently dropped.
        if (firebase != null) {
            firebase.updateValues(path, values);
        }
    }

    /**
     * The result is false when there is no Firebase connection.
     */
    public void deleteInFirebase(BelsatroResultListener<Boolean> result) {
        FirebaseConnectionInterface firebase = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebase == null) {
            result.onResult(false);
            return;
        }
        // The result listener is handed on, so the interface decides when and on which thread it
        // is called.
        firebase.deleteValue(path, result);
    }
}
