package com.belsatro.sdk.service.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Image view for loaded images: its height follows the image scale (width / height), and it can
 * let touches pass through to the views below.
 */
public class BelsatroImageView extends BelsatroModifiableImageView {

    private boolean passTouchThrough = false;

    public BelsatroImageView(Context context) {
        super(context);
    }

    public BelsatroImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPassTouchTrough(boolean passTouchThrough) {
        this.passTouchThrough = passTouchThrough;
    }

    /**
     * Width divided by height of the shown image.
     */
    public void setImageScale(double scale) {
        setAspectRatio((float) scale);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passTouchThrough) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
