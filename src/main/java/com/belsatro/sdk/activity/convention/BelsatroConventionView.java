package com.belsatro.sdk.activity.convention;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Convention timetable, with time running along the x axis. Its time slot cells read the scale
 * from the static fields; the visible width follows the width the view is laid out at.
 */
public class BelsatroConventionView extends FrameLayout {

    public static int minuteWidthPx = Math.round(4 * Resources.getSystem().getDisplayMetrics().density);
    public static int timeSlotMarginPx = Math.round(2 * Resources.getSystem().getDisplayMetrics().density);
    public static int visibleWidthPx = Resources.getSystem().getDisplayMetrics().widthPixels;

    public BelsatroConventionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        visibleWidthPx = w;
    }
}
