/*
 * Subclasses fix a path, and startConnection registers one listener Runnable for it with the
 * configured interface. stopConnection removes that same instance, as removal needs the same
 * Runnable. The listener field is non-null exactly while a registration is active, which makes a
 * repeated start a no-op.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Listens to one Firebase path through the app's FirebaseConnectionInterface and runs onUpdate on
 * the UI thread for every change. Without an interface nothing is listened to. With a lifecycle
 * owner the connection stops when the owner is destroyed.
 */
public abstract class FirebaseConnection {

    private static final String TAG = "C-FirebaseConnection";

    protected final String path;
    private Runnable onUpdate;
    private Runnable listener;

    protected FirebaseConnection(String path) {
        this.path = path;
    }

    public FirebaseConnection setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    public void startConnection(@Nullable LifecycleOwner owner) {
        FirebaseConnectionInterface firebase = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebase == null) {
            QLog.d(TAG, "No Firebase connection for [%s]", path);
            return;
        }
        // Already listening, so a second call registers nothing and adds no second observer.
        if (listener != null) {
            return;
        }
        listener = () -> {
            // onUpdate is read when a change arrives, so setOnUpdate after start still takes
            // effect. A null onUpdate just drops the change.
            if (onUpdate != null) {
                BelsatroWorkService.runOnUiThread(onUpdate);
            }
        };
        firebase.addListener(path, listener);
        if (owner != null) {
            owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    owner.getLifecycle().removeObserver(this);
                    stopConnection();
                }
            });
        }
    }

    public void stopConnection() {
        // The interface is looked up again here. If it has become null, the listener is only
        // forgotten locally.
        FirebaseConnectionInterface firebase = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebase != null && listener != null) {
            firebase.removeListener(path, listener);
        }
        listener = null;
    }
}
