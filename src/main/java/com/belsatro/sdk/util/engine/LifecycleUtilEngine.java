/*
 * Adds or removes lifecycle observers on a LifecycleOwner or on a Context that is one; every
 * method returns true when it acted and false when it had nothing to act on.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class LifecycleUtilEngine {
    public boolean startContextLifecycleObserving(Context ctx, LifecycleObserver observer) {
        // instanceof is false for null too, so a null or non-owner Context just returns false.
        if (ctx instanceof LifecycleOwner) {
            ((LifecycleOwner) ctx).getLifecycle().addObserver(observer);
            return true;
        }
        return false;
    }

    public boolean startLifecycleObserving(LifecycleOwner owner, LifecycleObserver observer) {
        if (owner != null) {
            owner.getLifecycle().addObserver(observer);
            return true;
        }
        return false;
    }

    /**
     * Mirrors the start methods, so a call with the same arguments undoes a registration.
     */
    public boolean stopContextLifecycleObserving(Context ctx, LifecycleObserver observer) {
        if (ctx instanceof LifecycleOwner) {
            ((LifecycleOwner) ctx).getLifecycle().removeObserver(observer);
            return true;
        }
        return false;
    }

    public boolean stopLifecycleObserving(LifecycleOwner owner, LifecycleObserver observer) {
        if (owner != null) {
            owner.getLifecycle().removeObserver(observer);
            return true;
        }
        return false;
    }
}
