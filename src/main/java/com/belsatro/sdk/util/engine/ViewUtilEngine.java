package com.belsatro.sdk.util.engine;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import java.lang.ref.WeakReference;

/**
 * Fluent helpers for one view. Each returns this for chaining and does nothing when the view is
 * gone. Sizes from styles are in dp.
 */
public class ViewUtilEngine<V extends View> {

    private static final int ANIMATION_DURATION = 300;

    private final WeakReference<V> viewRef;

    public ViewUtilEngine(V view) {
        this.viewRef = new WeakReference<>(view);
    }

    protected V getView() {
        return viewRef.get();
    }

    public ViewUtilEngine<V> setBackgroundColor(@ColorInt int color) {
        V view = getView();
        if (view == null) return this;
        view.setBackgroundColor(color);
        return this;
    }

    /**
     * A style without a background colour leaves the background as it is.
     */
    public ViewUtilEngine<V> applyBackgroundColor(@Nullable BelsatroStyle style) {
        if (style == null || style.getBgColor() == null) return this;
        return setBackgroundColor(BelsatroUtil.color().hexToColor(style.getBgColor()));
    }

    /**
     * The gradient is a comma separated list of hex colours, drawn top to bottom with the style's
     * corner radii.
     */
    public ViewUtilEngine<V> setBackgroundGradient(@Nullable BelsatroStyle style) {
        V view = getView();
        if (view == null || style == null || style.getBgGradient() == null) return this;
        String[] hexColors = style.getBgGradient().split(",");
        int[] colors = new int[Math.max(hexColors.length, 2)];
        for (int i = 0; i < hexColors.length; i++) {
            colors[i] = BelsatroUtil.color().hexToColor(hexColors[i].trim());
        }
        // A single colour fills the whole gradient.
        if (hexColors.length == 1) colors[1] = colors[0];
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setCornerRadii(getCornerRadii(style.getCornerRadii()));
        view.setBackground(drawable);
        return this;
    }

    /**
     * Background of the style's colour shaped by its corner radii. Without a style, or with neither
     * colour nor radii, the background is removed.
     */
    public ViewUtilEngine<V> applyRadiusBackground(@Nullable BelsatroStyle style) {
        V view = getView();
        if (view == null) return this;
        String bgColor = style != null ? style.getBgColor() : null;
        BelsatroRectangle radii = style != null ? style.getCornerRadii() : null;
        if (bgColor == null && radii == null) {
            view.setBackground(null);
            return this;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(BelsatroUtil.color().hexToColor(bgColor, Color.TRANSPARENT));
        drawable.setCornerRadii(getCornerRadii(radii));
        view.setBackground(drawable);
        return this;
    }

    /**
     * Clips the view and its content to a rectangle with rounded corners.
     */
    public ViewUtilEngine<V> applyRoundedCorners(int radiusPx) {
        V view = getView();
        if (view == null) return this;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
        view.setClipToOutline(true);
        return this;
    }

    /**
     * Null sets all margins to 0.
     */
    public ViewUtilEngine<V> applyMargin(@Nullable BelsatroRectangle margin) {
        if (margin == null) return setMargin(0);
        return setMargin(dp(margin.getLeft()), dp(margin.getTop()), dp(margin.getRight()), dp(margin.getBottom()));
    }

    /**
     * Null sets all paddings to 0.
     */
    public ViewUtilEngine<V> applyPadding(@Nullable BelsatroRectangle padding) {
        if (padding == null) return setPadding(0);
        return setPadding(dp(padding.getLeft()), dp(padding.getTop()), dp(padding.getRight()), dp(padding.getBottom()));
    }

    public ViewUtilEngine<V> setMargin(int margin) {
        return setMargin(margin, margin, margin, margin);
    }

    /**
     * Only views whose layout params take margins are changed.
     */
    public ViewUtilEngine<V> setMargin(int left, int top, int right, int bottom) {
        V view = getView();
        if (view == null) return this;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
        return this;
    }

    public ViewUtilEngine<V> setMarginBottom(int bottom) {
        V view = getView();
        if (view == null) return this;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottom;
            view.setLayoutParams(params);
        }
        return this;
    }

    public ViewUtilEngine<V> setPadding(int padding) {
        return setPadding(padding, padding, padding, padding);
    }

    public ViewUtilEngine<V> setPadding(int left, int top, int right, int bottom) {
        V view = getView();
        if (view == null) return this;
        view.setPadding(left, top, right, bottom);
        return this;
    }

    /**
     * Sets the layout gravity inside a FrameLayout or LinearLayout parent.
     */
    public ViewUtilEngine<V> setGravity(int gravity) {
        V view = getView();
        if (view == null) return this;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
            view.setLayoutParams(params);
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
            view.setLayoutParams(params);
        }
        return this;
    }

    public ViewUtilEngine<V> setVisibility(int visibility) {
        V view = getView();
        if (view == null) return this;
        view.setVisibility(visibility);
        return this;
    }

    public ViewUtilEngine<V> changeViewAlpha(float alpha) {
        V view = getView();
        if (view == null) return this;
        view.animate().alpha(alpha).setDuration(ANIMATION_DURATION).start();
        return this;
    }

    /**
     * Animates the background from the from colour, or from the current colour when from is null,
     * to the new colour. Null as the new colour changes nothing.
     */
    public ViewUtilEngine<V> changeViewBackgroundColor(boolean animate, @ColorInt Integer color, @ColorInt Integer from) {
        V view = getView();
        if (view == null || color == null) return this;
        int startColor;
        if (from != null) {
            startColor = from;
        } else {
            Drawable background = view.getBackground();
            startColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
        }
        if (!animate || startColor == color) {
            view.setBackgroundColor(color);
            return this;
        }
        ValueAnimator animator = ValueAnimator.ofArgb(startColor, color);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
        return this;
    }

    public ViewUtilEngine<V> changeViewElevation(int elevationPx) {
        V view = getView();
        if (view == null) return this;
        ObjectAnimator.ofFloat(view, "elevation", elevationPx).setDuration(ANIMATION_DURATION).start();
        return this;
    }

    public ViewUtilEngine<V> setViewHeight(int height) {
        V view = getView();
        if (view == null) return this;
        ViewGroup.LayoutParams params = getLayoutParams(view);
        params.height = height;
        view.setLayoutParams(params);
        return this;
    }

    public ViewUtilEngine<V> setViewWidth(int width) {
        V view = getView();
        if (view == null) return this;
        ViewGroup.LayoutParams params = getLayoutParams(view);
        params.width = width;
        view.setLayoutParams(params);
        return this;
    }

    /**
     * Size from the style; without one the view matches its parent's width and wraps its height.
     */
    public ViewUtilEngine<V> setViewSize(@Nullable BelsatroStyle style) {
        return setViewSize(style, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Size from the style; a side the style does not set gets the given default.
     */
    public ViewUtilEngine<V> setViewSize(@Nullable BelsatroStyle style, int defaultWidth, int defaultHeight) {
        int width = style != null && style.getWidth() > 0 ? dp(style.getWidth()) : defaultWidth;
        int height = style != null && style.getHeight() > 0 ? dp(style.getHeight()) : defaultHeight;
        return setViewWidth(width).setViewHeight(height);
    }

    /**
     * Click ripple drawn over the view, in a colour contrasting the style's background and shaped
     * by its corner radii.
     */
    public ViewUtilEngine<V> setupRippleForeground(@Nullable BelsatroStyle style) {
        V view = getView();
        if (view == null) return this;
        int bgColor = style != null ? BelsatroUtil.color().hexToColor(style.getBgColor(), Color.WHITE) : Color.WHITE;
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadii(getCornerRadii(style != null ? style.getCornerRadii() : null));
        view.setForeground(new RippleDrawable(rippleColor(BelsatroUtil.color().getContrastColor(bgColor)), null, mask));
        return this;
    }

    public ViewUtilEngine<V> setupRippleForeground(@ColorInt int backgroundColor, @ColorInt int rippleColor) {
        V view = getView();
        if (view == null) return this;
        Drawable content = backgroundColor != Color.TRANSPARENT ? new ColorDrawable(backgroundColor) : null;
        view.setForeground(new RippleDrawable(rippleColor(rippleColor), content, new ColorDrawable(Color.WHITE)));
        return this;
    }

    public ViewUtilEngine<V> setupRippleBackground(@ColorInt int backgroundColor, @ColorInt int rippleColor) {
        return setupRippleBackground(backgroundColor, rippleColor, null, GradientDrawable.RECTANGLE);
    }

    /**
     * Rectangle with a 1dp border of the stroke colour.
     */
    public ViewUtilEngine<V> setupRippleBackground(@ColorInt int backgroundColor, @ColorInt int rippleColor, @ColorInt int strokeColor) {
        return setupRippleBackground(backgroundColor, rippleColor, strokeColor, GradientDrawable.RECTANGLE);
    }

    /**
     * @param shape GradientDrawable shape, e.g. GradientDrawable.OVAL (1) for round icons.
     */
    public ViewUtilEngine<V> setupRippleBackground(@ColorInt int backgroundColor, @ColorInt int rippleColor, @Nullable @ColorInt Integer strokeColor, int shape) {
        V view = getView();
        if (view == null) return this;
        GradientDrawable content = new GradientDrawable();
        content.setShape(shape);
        content.setColor(backgroundColor);
        if (strokeColor != null) {
            content.setStroke(dp(1), strokeColor);
        }
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(shape);
        mask.setColor(Color.WHITE);
        view.setBackground(new RippleDrawable(rippleColor(rippleColor), content, mask));
        return this;
    }

    /**
     * Sets the height from the window width and the width / height ratio.
     *
     * @return the height set
     */
    public int setupViewHeight(double ratio) {
        V view = getView();
        if (view == null) return 0;
        return setupViewHeight(ratio, BelsatroUtil.view().getWindowWidth(view.getContext()));
    }

    /**
     * Sets the height from the width and the width / height ratio; for example width 1600 and ratio
     * 16/9 give 900. The width is left as it is.
     *
     * @return the height set
     */
    public int setupViewHeight(double ratio, int width) {
        if (ratio <= 0) return 0;
        int height = (int) Math.round(width / ratio);
        setViewHeight(height);
        return height;
    }

    /**
     * Sets both the width and the height from the width / height ratio.
     *
     * @param maxHeight caps the height, when given
     * @return the height set
     */
    public int setupViewHeight(double ratio, int width, @Nullable Integer maxHeight) {
        if (ratio <= 0) return 0;
        int height = (int) Math.round(width / ratio);
        if (maxHeight != null && height > maxHeight) height = maxHeight;
        setViewWidth(width).setViewHeight(height);
        return height;
    }

    /**
     * Sets both the height and the width from the width / height ratio.
     *
     * @param maxWidth caps the width, when given
     * @return the width set
     */
    public int setupViewWidth(double ratio, int height, @Nullable Integer maxWidth) {
        if (ratio <= 0) return 0;
        int width = (int) Math.round(height * ratio);
        if (maxWidth != null && width > maxWidth) width = maxWidth;
        setViewHeight(height).setViewWidth(width);
        return width;
    }

    /**
     * Draws the view as it is laid out now.
     *
     * @return the bitmap, or null when the view is gone or not laid out
     */
    public Bitmap loadBitmap() {
        V view = getView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ViewGroup.LayoutParams getLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null ? params : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static ColorStateList rippleColor(@ColorInt int color) {
        return ColorStateList.valueOf(BelsatroUtil.color().adjustAlpha(color, 0.3f));
    }

    private static int dp(float dp) {
        return BelsatroUtil.view().dpToPx(dp);
    }

    /**
     * The rectangle holds the corners clockwise from the top left: left = top left, top = top
     * right, right = bottom right, bottom = bottom left.
     */
    private static float[] getCornerRadii(@Nullable BelsatroRectangle radii) {
        if (radii == null) return null;
        float topLeft = dp(radii.getLeft());
        float topRight = dp(radii.getTop());
        float bottomRight = dp(radii.getRight());
        float bottomLeft = dp(radii.getBottom());
        return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }
}
