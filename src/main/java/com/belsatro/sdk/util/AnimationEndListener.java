/*
 * Hides one view when an animation ends. It serves both Animator callbacks, through the adapter
 * base class, and view Animation callbacks, so one instance can be passed to either kind.
 */
package com.belsatro.sdk.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (GONE) when its animation or animator ends.
 */
public class AnimationEndListener extends AnimatorListenerAdapter implements Animation.AnimationListener {

    private final View view;

    public AnimationEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }

    /**
     * Nothing happens at start, so the view stays visible while it animates.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    /**
     * A repeat leaves the view alone; only the final end hides it.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
