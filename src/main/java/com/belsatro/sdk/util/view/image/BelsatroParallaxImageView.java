package com.belsatro.sdk.util.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Header image that moves at half the scroll speed once the view scrolls up past the top offset,
 * by at most the parallax distance.
 */
public class BelsatroParallaxImageView extends AppCompatImageView {

    private int parallax;
    private int parallaxTopOffset;
    private final int[] location = new int[2];
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::invalidate;

    public BelsatroParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Largest shift of the image in pixels.
     */
    public void setParallax(int parallax) {
        this.parallax = parallax;
        invalidate();
    }

    /**
     * Window y in pixels at which the shift starts, e.g. the toolbar height.
     */
    public void setParallaxTopOffset(int parallaxTopOffset) {
        this.parallaxTopOffset = parallaxTopOffset;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationInWindow(location);
        float shift = Math.max(0f, Math.min(parallax, (parallaxTopOffset - location[1]) / 2f));
        canvas.save();
        canvas.translate(0, shift);
        super.onDraw(canvas);
        canvas.restore();
    }
}
