/*
 * Collects an event name, actions and data, then hands finished BelsatroAnalytic objects to
 * BelsatroAnalyticService. Each send copies the data Bundle, so later addData calls do not change
 * an event already sent. A lifecycle observer sends the open event and keeps foreground and
 * background time until the owner is destroyed.
 */
package com.belsatro.sdk.service.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Builds an analytics event. log() sends it at once; startObservingLifecycle sends the open action
 * when the owner starts and the close action, with foreground and background time, when it is
 * destroyed.
 */
public class CABuilder {

    private final String eventName;
    private final Bundle data = new Bundle();
    private String openAction;
    private String closeAction;

    CABuilder(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Sets only the open action, so a lifecycle observer sends no close event.
     */
    public CABuilder setAction(String action) {
        this.openAction = action;
        return this;
    }

    public CABuilder setAction(String openAction, String closeAction) {
        this.openAction = openAction;
        this.closeAction = closeAction;
        return this;
    }

    public CABuilder addData(String key, String value) {
        data.putString(key, value);
        return this;
    }

    public CABuilder addData(String key, int value) {
        data.putInt(key, value);
        return this;
    }

    public void log() {
        BelsatroAnalyticService.logAnalytic(new BelsatroAnalytic(eventName, openAction, new Bundle(data), null, null));
    }

    public void startObservingLifecycle(LifecycleOwner owner) {
        // Each call adds another observer, so calling it twice on one owner sends every event
        // twice.
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            private boolean opened = false;
            private long foreground = 0;
            private long background = 0;
            // elapsedRealtime is monotonic, so changes to the wall clock do not skew the
            // durations.
            private long phaseStart = SystemClock.elapsedRealtime();

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                long now = SystemClock.elapsedRealtime();
                // The first start sends the open event and resets phaseStart without counting
                // time. Any time before the first start is therefore dropped.
                if (!opened) {
                    opened = true;
                    log();
                } else {
                    // Example: start at 0, stop at 5000 gives 5000 ms foreground. Start again at
                    // 8000 adds 3000 ms background. Stop at 10000 makes foreground 7000.
                    background += now - phaseStart;
                }
                phaseStart = now;
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                long now = SystemClock.elapsedRealtime();
                foreground += now - phaseStart;
                phaseStart = now;
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                owner.getLifecycle().removeObserver(this);
                // Time after the last stop is not counted. The close event carries the data as it
                // stands at destroy.
                if (opened && closeAction != null) {
                    BelsatroAnalyticService.logAnalytic(new BelsatroAnalytic(eventName, closeAction, new Bundle(data), foreground, background));
                }
            }
        });
    }
}
