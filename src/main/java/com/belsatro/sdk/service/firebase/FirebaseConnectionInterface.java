package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.util.BelsatroResultListener;

import java.util.Map;

/**
 * The app's bridge to Firebase: the messaging token, the signed-in Firebase user and the live
 * data the SDK listens to. Paths are database paths such as "contests/<key>".
 */
public interface FirebaseConnectionInterface {
    void getCloudMessagingToken(BelsatroResultListener<String> listener);

    String getFirebaseUserID();

    /**
     * Calls onUpdate whenever the data at the path changes, until removeListener is called with
     * the same path and Runnable.
     */
    void addListener(String path, Runnable onUpdate);

    void removeListener(String path, Runnable onUpdate);

    void updateValues(String path, Map<String, Object> values);

    void deleteValue(String path, BelsatroResultListener<Boolean> result);
}
