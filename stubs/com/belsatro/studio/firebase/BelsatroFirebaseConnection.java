/*
 * Stand-in for the app's Firebase bridge: Cloud Messaging and the live database are not available
 * here. There is no messaging token, the Firebase user is Firebase Auth's (the Auth stand-in never
 * has one), and the live data is kept in memory for the process: writes and deletes tell the
 * listeners of that path.
 */
package com.belsatro.studio.firebase;

import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BelsatroFirebaseConnection implements FirebaseConnectionInterface {

    private final Map<String, Map<String, Object>> data = new HashMap<>();
    private final Map<String, List<Runnable>> listeners = new HashMap<>();

    @Override
    public void getCloudMessagingToken(BelsatroResultListener<String> listener) {
        listener.onResult(null);
    }

    @Override
    public String getFirebaseUserID() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    @Override
    public synchronized void addListener(String path, Runnable onUpdate) {
        listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(onUpdate);
    }

    @Override
    public synchronized void removeListener(String path, Runnable onUpdate) {
        List<Runnable> pathListeners = listeners.get(path);
        if (pathListeners != null) pathListeners.remove(onUpdate);
    }

    @Override
    public void updateValues(String path, Map<String, Object> values) {
        synchronized (this) {
            data.computeIfAbsent(path, p -> new HashMap<>()).putAll(values);
        }
        notifyListeners(path);
    }

    @Override
    public void deleteValue(String path, BelsatroResultListener<Boolean> result) {
        boolean deleted;
        synchronized (this) {
            deleted = data.remove(path) != null;
        }
        notifyListeners(path);
        if (result != null) result.onResult(deleted);
    }

    private void notifyListeners(String path) {
        List<Runnable> pathListeners;
        synchronized (this) {
            pathListeners = new ArrayList<>(listeners.getOrDefault(path, new ArrayList<>()));
        }
        for (Runnable listener : pathListeners) {
            listener.run();
        }
    }
}
