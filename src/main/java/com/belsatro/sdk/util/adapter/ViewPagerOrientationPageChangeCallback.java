package com.belsatro.sdk.util.adapter;

import android.view.ViewParent;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Keeps swipes in the pager's orientation to the pager while a page is dragged, so scrolling
 * parents (e.g. a bottom sheet) do not take them over.
 */
public class ViewPagerOrientationPageChangeCallback extends ViewPager2.OnPageChangeCallback {

    private final ViewPager2 viewPager;

    private ViewPagerOrientationPageChangeCallback(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }

    public static void attach(ViewPager2 viewPager) {
        viewPager.registerOnPageChangeCallback(new ViewPagerOrientationPageChangeCallback(viewPager));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ViewParent parent = viewPager.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(state != ViewPager2.SCROLL_STATE_IDLE);
        }
    }
}
