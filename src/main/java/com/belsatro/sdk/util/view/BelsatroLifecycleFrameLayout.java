/*
 * Registers itself as an observer of the lifecycle owner found when it is attached to a window,
 * and unregisters on detach, so the onDestroy callback can run when that lifecycle is destroyed.
 * The owner found at attach time is stored, so detach removes the observer from that same
 * lifecycle. logTag defaults to the runtime class's simple name; here it is only stored and
 * returned.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

/**
 * FrameLayout that observes the lifecycle of its screen while it is attached to a window.
 */
public class BelsatroLifecycleFrameLayout extends FrameLayout implements DefaultLifecycleObserver {

    private String logTag = getClass().getSimpleName();
    @Nullable
    private Runnable onDestroy;
    @Nullable
    private LifecycleOwner observedOwner;

    public BelsatroLifecycleFrameLayout(@NonNull Context context) {
        super(context);
    }

    public BelsatroLifecycleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroLifecycleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The fragment or activity showing this view, or null when there is none yet.
     */
    @Nullable
    public LifecycleOwner getLifecycleOwner() {
        // The view-tree owner comes first. The Context is used only when it is itself a
        // LifecycleOwner, such as an activity.
        LifecycleOwner owner = ViewTreeLifecycleOwner.get(this);
        if (owner == null && getContext() instanceof LifecycleOwner) {
            owner = (LifecycleOwner) getContext();
        }
        return owner;
    }

    /**
     * Runs when the observed lifecycle is destroyed.
     */
    public void setOnDestroy(@Nullable Runnable onDestroy) {
        this.onDestroy = onDestroy;
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observedOwner = getLifecycleOwner();
        if (observedOwner != null) {
            observedOwner.getLifecycle().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The null check covers an attach that found no owner.
        if (observedOwner != null) {
            observedOwner.getLifecycle().removeObserver(this);
            observedOwner = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // The observer is removed on detach, so this runs only if the owner is destroyed while the
        // view is attached.
        if (onDestroy != null) {
            onDestroy.run();
        }
    }
}
