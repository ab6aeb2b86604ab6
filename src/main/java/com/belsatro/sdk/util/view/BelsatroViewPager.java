/*
 * A ViewPager whose focus search goes straight to the child views: it never reports focus itself
 * and claims descendant focus requests without moving focus. It records decor children by hash
 * code and sends add and remove events to one listener. Decor children are recorded when added and
 * again during layout for any not yet recorded, so each one is reported once until it is removed.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * ViewPager that hands focus and touchables straight to its children and reports
 * decor views being added or removed to a listener.
 */
public class BelsatroViewPager extends ViewPager {

    public interface DecorViewListener {
        void onDecorViewAdded(View view);

        void onDecorViewRemoved(View view);
    }

    /**
     * Hash codes of decor children already reported. It keeps onLayout from reporting twice and
     * limits removal events to reported views.
     */
    private final Set addedViewHashes = new HashSet();
    private DecorViewListener decorViewListener;

    public BelsatroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasFocus() {
        return false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }

    @Override
    public void addFocusables(ArrayList views, int direction, int focusableMode) {
        // Unless descendants are blocked, each child adds its own focusables; the base class's
        // filtering is skipped.
        if (getDescendantFocusability() != FOCUS_BLOCK_DESCENDANTS) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.addFocusables(views, direction, focusableMode);
            }
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    public void addTouchables(ArrayList views) {
        // Only VISIBLE children contribute, so GONE and INVISIBLE pages give no touch targets.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                child.addTouchables(views);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Report decor views that have not been reported yet
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof LayoutParams)) {
                continue;
            }
            LayoutParams pagerParams = (LayoutParams) lp;
            int hashcode = child.hashCode();
            // Catches decor children whose layout params were not decor when onViewAdded ran, as
            // long as they are decor by the time of layout.
            if (pagerParams.isDecor && !addedViewHashes.contains(hashcode)) {
                addedViewHashes.add(hashcode);
                if (decorViewListener != null) {
                    decorViewListener.onDecorViewAdded(child);
                }
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LayoutParams) {
            LayoutParams pagerParams = (LayoutParams) lp;
            if (pagerParams.isDecor) {
                addedViewHashes.add(child.hashCode());
                if (decorViewListener != null) {
                    decorViewListener.onDecorViewAdded(child);
                }
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (!(lp instanceof LayoutParams)) {
            return;
        }
        int hashcode = child.hashCode();
        // Only views recorded as decor get a removal event, so removing an ordinary page is
        // silent.
        if (addedViewHashes.contains(hashcode)) {
            addedViewHashes.remove(hashcode);
            if (decorViewListener != null) {
                decorViewListener.onDecorViewRemoved(child);
            }
        }
    }

    /**
     * The listener receives both add and remove events. Setting a new one replaces the old, and
     * null stops the events.
     */
    public void setOnDecorViewAddedListener(DecorViewListener decorViewListener) {
        this.decorViewListener = decorViewListener;
    }
}
