/*
 * Touch listener for a RecyclerView that never consumes events. It asks the RecyclerView's parent
 * not to intercept while the RecyclerView can still scroll in the direction of the drag.
 */
package com.belsatro.sdk.util.view;

import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Put on the RecyclerView of an inner ViewPager2: keeps horizontal swipes from the outer pager
 * while the inner one can still scroll in that direction.
 */
public class BelsatroOuterViewPagerTouchInterceptor implements RecyclerView.OnItemTouchListener {

    private float downX;

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        ViewParent parent = rv.getParent();
        if (parent == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                // The parent is blocked at once, before the direction is known. The first move
                // with a sideways offset then decides.
                parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                if (dx != 0) {
                    // A finger moving right (dx 30) asks canScrollHorizontally(-1). If that
                    // returns false, the parent may take the swipe.
                    parent.requestDisallowInterceptTouchEvent(rv.canScrollHorizontally(dx > 0 ? -1 : 1));
                }
                break;
            default:
                break;
        }
        // Returning false lets every event continue to the RecyclerView's own handling.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
