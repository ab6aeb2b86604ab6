package com.belsatro.sdk.util.engine;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class ColorUtilEngine {

    /**
     * @param color   base color where to be applied the alpha.
     * @param percent scale 0f-1f where to 1 no transparency at all.
     * @return color with alpha.
     */
    public int adjustAlpha(@ColorInt int color, float percent) {
        // The original alpha is dropped and only RGB is kept. A percent of 0.5 gives round(127.5)
        // = 128.
        int alpha = Math.round(255 * percent);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Generates a hex from rgb color
     *
     * @param rgb color to hex
     * @return hex string
     */
    public String colorToHex(@ColorInt int rgb) {
        // %08X prints all four bytes with alpha first, so opaque red becomes "#FFFF0000".
        return String.format("#%08X", rgb);
    }

    /**
     * @return color from android resources
     */
    @ColorInt
    @SuppressWarnings("deprecation")
    @SuppressLint({"UseCompatLoadingForColorStateLists", "ResourceAsColor"})
    public int getColorFromResource(@ColorRes int colorId) {
        // Resolved through the app context's resources without a theme.
        return BelsatroSettings.getContext().getResources().getColor(colorId);
    }

    /**
     * Get contrast color based on a given color
     *
     * @param color to resolve
     * @return coloring tone
     */
    @ColorInt
    public int getContrastColor(@ColorInt int color) {
        // White is returned for dark input and black for light input.
        return isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    /**
     * @param color base color
     * @param scale scale from 0 to 1
     * @return darker color appropriate to scale.
     */
    @ColorInt
    public int getDarkerColor(@ColorInt int color, @FloatRange(from = 0f, to = 1f) float scale) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Alpha is kept and each channel is scaled and truncated: 200 at scale 0.5 gives 100.
        r = (int) (r * scale);
        g = (int) (g * scale);
        b = (int) (b * scale);

        return Color.argb(a,
                Math.max(r, 0),
                Math.max(g, 0),
                Math.max(b, 0));
    }

    /**
     * @param color base color
     * @param scale scale from 0 to 1
     * @return lighter color appropriate to percent from it.
     */
    @ColorInt
    public int getLighterColor(@ColorInt int color, @FloatRange(from = 0f, to = 1f) float scale) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Each channel moves toward 255 by scale: 100 at 0.5 gives 155 * 0.5 + 100 = 177.5,
        // truncated to 177. Color.rgb makes the result fully opaque, whatever the input alpha.
        red = (int) ((255 - red) * scale + red);
        green = (int) ((255 - green) * scale + green);
        blue = (int) ((255 - blue) * scale + blue);

        return Color.rgb(Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Get a color value of a theme attribute.
     *
     * @param attrId The attribute ID to get the color for.
     * @return color integer.
     */
    @ColorInt
    public int getThemeColor(int attrId) {
        TypedValue value = new TypedValue();
        // If the attribute does not resolve, value.data keeps the TypedValue default of 0.
        BelsatroSettings.getContext().getTheme().resolveAttribute(attrId, value, true);
        return value.data;
    }

    /**
     * Transforms hex to rgb color
     *
     * @param colorString hex string
     * @return rgb color
     */
    @ColorInt
    public int hexToColor(String colorString) {
        return hexToColor(colorString, Color.BLACK);
    }

    /**
     * Transforms hex to rgb color
     *
     * @param colorString  hex string
     * @param defaultColor used when the hex string is empty
     * @return rgb color
     */
    @ColorInt
    public int hexToColor(String colorString, @ColorInt Integer defaultColor) {
        // Only a null or empty string falls back to defaultColor. Color.parseColor throws
        // IllegalArgumentException for an unrecognized string. A null defaultColor throws on
        // unboxing when used.
        return TextUtils.isEmpty(colorString) ? defaultColor : Color.parseColor(colorString);
    }

    /**
     * A missing background, or a ColorDrawable with zero alpha, counts as transparent. Any other
     * drawable counts as not transparent.
     */
    public boolean isBackgroundTransparent(View view) {
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable instanceof ColorDrawable) {
            int alpha = Color.alpha(((ColorDrawable) backgroundDrawable).getColor());
            return alpha == 0;
        } else {
            return backgroundDrawable == null;
        }
    }

    /**
     * Checks a given color for it being dark or light. Good to know if for example you should use
     * black or white text above certain colored backgrounds or viceversa.
     *
     * @param color to check
     * @return true if the given color is dark
     */
    public boolean isDarkColor(int color) {
        // Only these two exact values short-circuit. Other fully transparent colors go through the
        // formula.
        if (color == Color.TRANSPARENT || color == Color.WHITE) {
            return false;
        }

        // Weighted 0-255 brightness. Pure red gives 76.2 and pure green 149.7, both dark. Yellow
        // gives 225.9, which is light.
        double darkness = ((Color.red(color) * 299.0) + (Color.green(color) * 587.0) + (Color.blue(color) * 114.0)) / 1000;
        return darkness <= 180;
    }

    /**
     * Colors the ProgressBar spinner to the color defined.
     *
     * @param progressBar to color
     * @param color color to apply to spinner
     */
    public void setupSpinnerColor(@Nullable ProgressBar progressBar, int color) {
        if (progressBar == null) return;

        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        if (progressDrawable == null) return;
        // mutate() keeps the filter off other views that share this drawable's state.
        progressDrawable = progressDrawable.mutate();
        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminateDrawable(progressDrawable);
    }

    /**
     * Colors the ProgressBar spinner to the color defined.
     *
     * @param progressBar to color
     * @param colorRes    color resource to apply to spinner
     */
    public void setupSpinnerColorResource(@Nullable ProgressBar progressBar, @ColorRes int colorRes) {
        if (progressBar == null) return;

        // The color is resolved through the progress bar's own context.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(progressBar.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
    }

    public void setupSwipeColors(SwipeRefreshLayout swipeRefreshLayout) {
        // The refresh spinner cycles through primary, then black.
        swipeRefreshLayout.setColorSchemeResources(R.color.belsatro_primary,
                R.color.belsatro_black);
    }
}
