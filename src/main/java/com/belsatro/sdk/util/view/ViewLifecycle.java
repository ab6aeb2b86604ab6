/*
 * Combines a view's window attachment and, when required, its view-tree lifecycle into one
 * hasContext flag. The gain or lose callback runs only when that flag flips. attach registers the
 * listener and replays the attach at once if the view is already attached. With foregroundRequired
 * and an owner, context follows STARTED through onStart and onStop; otherwise attachment alone
 * counts. Detaching from the window, or calling detach, stops observing the owner.
 */
package com.belsatro.sdk.util.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

/**
 * Tells a view when it gains context (attached to a window and, when foreground is required,
 * its screen started) and when it loses it again.
 */
public class ViewLifecycle implements View.OnAttachStateChangeListener, DefaultLifecycleObserver {

    private final View view;
    @Nullable
    private Runnable onGainContext;
    @Nullable
    private Runnable onLoseContext;
    private boolean foregroundRequired = true;

    @Nullable
    private LifecycleOwner owner;
    private boolean hasContext = false;

    private ViewLifecycle(View view) {
        this.view = view;
    }

    public static ViewLifecycle attach(View view) {
        ViewLifecycle lifecycle = new ViewLifecycle(view);
        view.addOnAttachStateChangeListener(lifecycle);
        if (view.isAttachedToWindow()) {
            lifecycle.onViewAttachedToWindow(view);
        }
        return lifecycle;
    }

    public ViewLifecycle setOnGainContext(@Nullable Runnable onGainContext) {
        this.onGainContext = onGainContext;
        // A gain callback set while context is already held runs right away, so a late setter
        // still sees the current state.
        if (hasContext && onGainContext != null) {
            onGainContext.run();
        }
        return this;
    }

    public ViewLifecycle setOnLoseContext(@Nullable Runnable onLoseContext) {
        this.onLoseContext = onLoseContext;
        return this;
    }

    /**
     * When false, being attached is enough; the screen may be in the background.
     */
    public ViewLifecycle setForegroundRequired(boolean foregroundRequired) {
        this.foregroundRequired = foregroundRequired;
        return this;
    }

    /**
     * Stops following the view.
     */
    public void detach() {
        view.removeOnAttachStateChangeListener(this);
        // hasContext is left unchanged here, so no lose callback runs from detach.
        stopObserving();
    }

    private void stopObserving() {
        if (owner != null) {
            owner.getLifecycle().removeObserver(this);
            owner = null;
        }
    }

    /**
     * Repeated values are dropped, so each gain or lose callback runs only on a real change.
     */
    private void update(boolean context) {
        if (context == hasContext) {
            return;
        }
        hasContext = context;
        Runnable runnable = context ? onGainContext : onLoseContext;
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull View v) {
        owner = ViewTreeLifecycleOwner.get(v);
        // A setForegroundRequired call made while attached takes effect on the next attach.
        if (foregroundRequired && owner != null) {
            owner.getLifecycle().addObserver(this);
            // If the owner is already STARTED, addObserver dispatches onStart right away, which
            // sets hasContext. This call then repeats true and update ignores it, so onGainContext
            // runs once.
            update(owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        } else {
            update(true);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull View v) {
        // The observer is removed first, so a later onStop from that owner cannot change the state
        // again.
        stopObserving();
        update(false);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        update(true);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        update(false);
    }
}
