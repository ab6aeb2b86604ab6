package com.belsatro.sdk.util.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belsatro.sdk.activity.video.BelsatroVideoView;

/**
 * Image view whose image can be cut to a shape (modifiers) and whose height can follow its width
 * (aspect ratio).
 */
public class BelsatroModifiableImageView extends AppCompatImageView {

    /**
     * 1 = circle modifier: the image is cut to the largest centred circle. 2 = square modifier:
     * the image keeps its square corners. Any other value also keeps them.
     */
    private int imageModifiers;
    private float aspectRatio;
    private final Path clipPath = new Path();

    public BelsatroModifiableImageView(Context context) {
        super(context);
    }

    public BelsatroModifiableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageModifiers(int imageModifiers) {
        this.imageModifiers = imageModifiers;
        invalidate();
    }

    /**
     * Width divided by height. A ratio of 0 or less keeps the normal measurement.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            return;
        }
        int[] size = BelsatroVideoView.measureAspect(this, widthMeasureSpec, aspectRatio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (imageModifiers != 1) {
            super.onDraw(canvas);
            return;
        }
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
