/*
 * Horizontal scroll view whose touch scrolling can be switched off; while off it neither
 * intercepts nor handles touches, and scrolling from code still works.
 */
package com.belsatro.sdk.util.scroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView whose scrolling by touch can be turned off.
 */
public class BelsatroHorizontalScrollView extends HorizontalScrollView {

    private boolean scrollingEnabled = true;

    public BelsatroHorizontalScrollView(Context context) {
        super(context);
    }

    public BelsatroHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When off, this returns false without calling super, so child views keep the touch and no
        // drag starts.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while off also declines the touch, leaving it to parents.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
