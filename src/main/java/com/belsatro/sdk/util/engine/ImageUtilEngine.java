/*
 * Wraps an ImageView to change its tint and maps strings and image data to scale types and image
 * choosers. The last tint applied is kept in the view's tag under color_tag_id, so a later
 * changeIconTint call can animate from it; tint methods return this for chaining and do nothing
 * when getView returns null.
 */
package com.belsatro.sdk.util.engine;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.image.BelsatroImageSize;

public class ImageUtilEngine extends ViewUtilEngine<ImageView> {
    public ImageUtilEngine(ImageView imageView) {
        super(imageView);
    }

    /**
     * Animates by default, starting from whatever tint the view's tag recorded last.
     */
    public ImageUtilEngine changeIconTint(@ColorInt Integer newColor) {
        return changeIconTint(true, newColor);
    }

    public ImageUtilEngine changeIconTint(boolean animated, @ColorInt Integer newColor) {
        ImageView icon = getView();
        if (icon == null) return this;

        Integer initialColor = (Integer) icon.getTag(R.id.color_tag_id);

        changeIconTint(animated, newColor, initialColor);

        return this;
    }

    public ImageUtilEngine changeIconTint(boolean animated, @ColorInt Integer newColor, @ColorInt Integer initialColor) {
        ImageView imageView = getView();
        if (imageView == null) return this;

        // The tag is updated before the checks below, so clearing with null also erases the
        // starting color and the next call applies its tint without animation.
        imageView.setTag(R.id.color_tag_id, newColor);

        if (newColor == null) {
            imageView.setColorFilter(null);
            return this;
        }

        // Animation needs a known previous color; the same color twice is a no-op.
        if (animated && initialColor != null) {
            if (initialColor.equals(newColor)) return this;

            // Interpolates between the two ARGB values over 300 ms, calling setColorFilter with
            // each intermediate color.
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                    imageView,
                    PropertyValuesHolder.ofObject(
                            "colorFilter",
                            new ArgbEvaluator(), initialColor, newColor
                    )
            );
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else {
            imageView.setColorFilter(newColor);
        }
        return this;
    }

    public ImageView.ScaleType getScaleType(String scaleType) {
        // Unknown or missing values crop to the center.
        if (scaleType == null) return ImageView.ScaleType.CENTER_CROP;
        // Matching ignores case, so "FIT_XY" and "fit_xy" both give FIT_XY.
        switch (scaleType.toLowerCase()) {
            case "center":
                return ImageView.ScaleType.CENTER;
            case "center_inside":
                return ImageView.ScaleType.CENTER_INSIDE;
            case "fit_center":
                return ImageView.ScaleType.FIT_CENTER;
            case "fit_start":
                return ImageView.ScaleType.FIT_START;
            case "fit_end":
                return ImageView.ScaleType.FIT_END;
            case "fit_xy":
                return ImageView.ScaleType.FIT_XY;
            case "matrix":
                return ImageView.ScaleType.MATRIX;
            default:
                return ImageView.ScaleType.CENTER_CROP;
        }
    }

    public ImageChooser getImageChooser(BelsatroImageData image) {
        // A null image yields a url chooser with a null url instead of null.
        return image != null ? image.getImageChooser() : ImageChooser.url(null);
    }

    public ImageChooser getImageChooserForKey(String imageKey) {
        return ImageChooser.key(imageKey);
    }

    /**
     * A large image is decoded up to the configured image size.
     */
    public ImageChooser getImageChooserForKey(String imageKey, BelsatroImageSize size) {
        ImageChooser chooser = ImageChooser.key(imageKey);
        // Only LARGE sets a sample size, taken from the configured image size; other sizes keep
        // the chooser's defaults.
        if (size == BelsatroImageSize.LARGE) {
            chooser.sampleSize(BelsatroSettings.config().getImageSize());
        }
        return chooser;
    }
}
