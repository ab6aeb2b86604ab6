package com.belsatro.sdk.util.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.BelsatroOuterViewPagerTouchInterceptor;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * View helper methods.
 */
public class SimpleViewUtilEngine {
    
    private static final String TAG = "C-SimpleViewUtil";
    
    /**
     * Set icon color for navigation bar
     * @param window window
     * @param dark true for dark
     */
    @SuppressLint("WrongConstant")
    private static void setNavigationBarIconColor(Window window, boolean dark) {
        // Change the icon color of the navigation bar for SDK 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light-navigation flag gives dark icons, so a dark bar colour clears it and a
            // light colour sets it. Masking the current flags keeps the other visibility bits.
            int flags = window.getDecorView().getSystemUiVisibility();
            // Translucency must be off and the window must draw bar backgrounds, or the navigation
            // bar colour set afterwards is not shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (dark) window.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            else window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Set icon color for status bar
     * @param window window
     * @param dark true for dark
     */
    private void setStatusBarIconColor(Window window, boolean dark) {
        // The light-status flag gives dark icons, so it is cleared for dark colours and set for
        // light ones. Masking keeps the other visibility bits.
        int flags = window.getDecorView().getSystemUiVisibility();
        if (dark) window.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        else window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Gradient drawable that allows access rounded corner radius for API < 24.
     */
    public static class GradientDrawableCompat extends GradientDrawable {
        /**
         * These mirror the radii because GradientDrawable has no corner getters below API 24. Only
         * one form is meaningful at a time, and setting one resets the other.
         */
        private float[] cornerRadii;
        private float cornerRadius;

        /**
         * {@inheritDoc}
         */
        @Override
        public float[] getCornerRadii() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.getCornerRadii();
            } else {
                // Returns a copy so callers cannot change the stored radii.
                return cornerRadii != null ? cornerRadii.clone() : null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getCornerRadius() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.getCornerRadius();
            } else {
                return cornerRadius;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setCornerRadii(float[] radii) {
            super.setCornerRadii(radii);
            // Clearing the radii also resets the single radius to 0, which matches a drawable with
            // no rounding.
            if (radii == null) {
                cornerRadii = null;
                cornerRadius = 0;
            } else {
                // Stored as a copy so later changes to the caller's array do not alter the mirror.
                cornerRadii = radii.clone();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setCornerRadius(float radius) {
            super.setCornerRadius(radius);
            cornerRadius = radius;
            // A single radius replaces any per-corner array, so getCornerRadii returns null
            // afterwards.
            cornerRadii = null;
        }
    }

    /**
     * Add the drawable's shape to a clip path
     * @param drawable drawable
     * @param path path to add clip to
     * @param left left
     * @param top top
     * @param right right
     * @param bottom bottom
     */
    public void clipByDrawable(Drawable drawable, Path path, int left, int top, int right, int bottom) {
        if (drawable instanceof GradientDrawable) {
            float[] cornerRadii = null;
            // A NullPointerException while reading the radii leaves cornerRadii null, so the
            // single-radius fallback below runs.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cornerRadii = ((GradientDrawable) drawable).getCornerRadii();
                } else {
                    if (drawable instanceof SimpleViewUtilEngine.GradientDrawableCompat) {
                        cornerRadii = ((SimpleViewUtilEngine.GradientDrawableCompat) drawable).getCornerRadii();
                    }
                }
            } catch (NullPointerException e) {}
            if (cornerRadii == null) {
                // Holds eight values, an x and a y radius for each of the four corners, as
                // addRoundRect expects. Below API 24 a plain GradientDrawable keeps all zeros and
                // gets square corners.
                cornerRadii = new float[8];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Arrays.fill(cornerRadii, ((GradientDrawable) drawable).getCornerRadius());
                } else {
                    if (drawable instanceof SimpleViewUtilEngine.GradientDrawableCompat) {
                        Arrays.fill(cornerRadii, ((SimpleViewUtilEngine.GradientDrawableCompat) drawable).getCornerRadius());
                    }
                }
            }
            path.addRoundRect(left, top, right, bottom, cornerRadii, Path.Direction.CW);
        } else {
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        }
    }

    /**
     * Convert measure unit from dp to pixels.
     *
     * @param dp measurement unit to be converted
     */
    public int dpToPx(float dp) {
        // Rounds to the nearest pixel. For example, 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, BelsatroSettings.getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Get gravity from style.
     * @param style style
     * @return gravity
     */
    public int getGravity(BelsatroStyle style) {
        return getGravityFromStyle(style);
    }

    /**
     * Get gravity from style.
     * @param style style
     * @return gravity (default 0)
     */
    public int getGravityFromStyle(BelsatroStyle style) {
        // The default passed in is non-null, so null is never returned here. Unknown gravity
        // strings also yield 0.
        Integer gravity = getGravityFromStyle(style, 0);
        return gravity == null ? 0 : gravity;
    }

    /**
     * Get navigation bar color.
     * @param activity activity
     * @return color / null
     */
    @Nullable
    public Integer getNavigationBarColor(BelsatroScreenActivity activity) {
        if (activity == null) {
            return null;
        } else {
            final Window window = activity.getWindow();
            return window != null ? window.getNavigationBarColor() : null;
        }
    }

    /**
     * Get navigation bar height.
     * @return height
     */
    public int getNavigationBarHeight() {
        int navBarHeight = 0;
        Resources resources = BelsatroSettings.getContext().getResources();
        // Devices with a permanent menu key are treated as having no navigation bar and get 0.
        boolean hasMenuKey = ViewConfiguration.get(BelsatroSettings.getContext()).hasPermanentMenuKey();
        // getIdentifier returns 0 when the platform dimension is missing, which leaves the height
        // at 0. The value is the resource size, not whether a bar is currently shown.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0 && !hasMenuKey) {
            navBarHeight = resources.getDimensionPixelSize(id);
        }
        return navBarHeight;
    }

    /**
     * Get status bar color.
     * @param activity activity
     * @return color / null
     */
    @Nullable
    public Integer getStatusBarColor(Activity activity) {
        if (activity == null) {
            return null;
        } else {
            final Window window = activity.getWindow();
            return window != null ? window.getStatusBarColor() : null;
        }
    }

    /**
     * Get status bar height.
     * @return height
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        Resources resources = BelsatroSettings.getContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Get view height
     * @param view view
     * @return height
     */
    public int getViewHeight(View view) {
        return getViewHeight(view, BelsatroUtil.view().getWindowWidth(view.getContext()));
    }

    /**
     * Get view height
     * @param view view
     * @param width width
     * @return height
     */
    public int getViewHeight(View view, int width) {
        // Width is capped at the given value and height is unbounded, so the result is the view's
        // natural height. This overwrites the view's measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Get view width
     * @param view view
     * @return width
     */
    public int getViewWidth(View view) {
        final int width = BelsatroUtil.view().getWindowWidth(view.getContext());
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }
    
    /**
     * Get gravity from style.
     * @param style style
     * @param def default
     * @return gravity
     */
    public Integer getGravityFromStyle(BelsatroStyle style, Integer def) {
        if (style == null) {
            return def;
        }
        String gravityStr = style.getGravity();
        if (gravityStr == null) {
            return def;
        }
        // Matching ignores case, and left/right map to START/END. A string that matches no case
        // yields 0, not def. def is returned only for a null style or a null gravity.
        gravityStr = gravityStr.toLowerCase();
        switch (gravityStr) {
            case "center":
                return Gravity.CENTER;
            case "left":
            case "start":
                return Gravity.START;
            case "right":
            case "end":
                return Gravity.END;
            case "top":
                return Gravity.TOP;
            case "bottom":
                return Gravity.BOTTOM;
            case "center_horizontal":
                return Gravity.CENTER_HORIZONTAL;
            case "center_vertical":
                return Gravity.CENTER_VERTICAL;
            default:
                return 0;
        }
    }

    /**
     * Get window height.
     *
     * @param context  Context
     * @return height
     */
    public int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Get window width.
     *
     * @param context Context
     * @return width
     */
    public int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Handles viewpager2 intercept on touch for inner viewpagers
     * @param viewPager viewPager2
     */
    public void handleInnerViewPagerTouchIntercept(ViewPager2 viewPager) {
        // Child 0 is taken to be the pager's RecyclerView; if it is not, nothing is attached. Each
        // call adds another listener.
        View childView = viewPager.getChildAt(0);
        if(childView instanceof RecyclerView) {
           ((RecyclerView) childView).addOnItemTouchListener(new BelsatroOuterViewPagerTouchInterceptor());
        }
    }

    /**
     * Check is animating.
     *
     * @param target view
     * @return boolean value
     */
    public boolean isAnimating(View target) {
        Animation animation = target.getAnimation();
        // Only an Animation set on the view counts; animators are not seen.
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    /**
     * Is view in bounds of another.
     * @param viewA view A
     * @param viewB view B
     * @return true if in bounds
     */
    public boolean isViewInBounds(View viewA, View viewB){
        // A null view on either side counts as not in bounds.
        if (viewA == null || viewB == null){
            return false;
        }
        Rect r1 = new Rect();
        viewA.getHitRect(r1);
        return viewB.getLocalVisibleRect(r1);
    }

    /**
     * Convert measure unit from pixels to dp.
     *
     * @param px measurement unit to be converted
     */
    public int pxToDp(float px) {

        Resources resources = BelsatroSettings.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the logical density. For example, 64 px at density 2.0 gives 32 dp.
        float dp = px / metrics.density;
        return Math.round(dp);
    }

    /**
     * Reduce ViewPager2 drag sensitive
     * @param viewPager2 viewPager2
     */
    public void reduceViewPager2dragSensitivity(ViewPager2 viewPager2) {
        try {
            // The fields are looked up by name. If either is absent, the warning below is logged
            // and the pager is left unchanged.
            Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            final RecyclerView recyclerView = (RecyclerView) field.get(viewPager2);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            Integer touchSlop =
                    (Integer) touchSlopField.get(recyclerView);
            // A null slop is written back as 0.
            int multipliedTouchSlop = touchSlop != null ? touchSlop : 0;
            if (touchSlop != null) {
                QLog.d("TESTING", "TouchSlop: %s", touchSlop);
            }
            // Quadruples the slop, so a drag must travel four times as far before paging starts.
            // For example, 8 px becomes 32 px.
            touchSlopField.set(recyclerView, multipliedTouchSlop * 4);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            QLog.w(e, TAG, "Error modifying ViewPager2 drag sensitivity");
        }
    }

    /**
     * Set navigation bar color.
     * @param activity activity
     * @param color color
     */
    public void setNavigationBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // Set just icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Icon shade is picked from the requested colour, while the bar itself gets a darker
            // shade of it.
            setNavigationBarIconColor(window, BelsatroUtil.color().isDarkColor(color));
        }
        // 0.8 is passed as the darkening factor to getDarkerColor.
        window.setNavigationBarColor(BelsatroUtil.color().getDarkerColor(color, 0.8f));
        // Let the system keep enough contrast for the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(true);
        }
    }

    /**
     * Set status bar color
     * @param activity activity
     * @param color color
     */
    public void setStatusBarColor(Activity activity, int color) {
        QLog.d(TAG, "setStatusBarColor: %s", BelsatroUtil.color().colorToHex(color));
        Window window = activity.getWindow();
        int sdkVersion = Build.VERSION.SDK_INT;
        // Translucency must be cleared and bar backgrounds enabled before setStatusBarColor, or
        // the colour is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setStatusBarIconColor(window, BelsatroUtil.color().isDarkColor(color));
        window.setStatusBarColor(color);
        // Let the system keep enough contrast for the status bar
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(true);
        }
    }

    /**
     * Set ViewPager scrolling enabled/disabled
     * @param viewParent lowest possible viewParent
     * @param enabled enabled/disabled
     */
    public void toggleViewPagerScrolling(ViewParent viewParent, boolean enabled) {
        // Reaching the top of the hierarchy without finding a ViewPager2 does nothing.
        if (viewParent == null) return;

        // Walks up from the given parent and acts only on the nearest ViewPager2; outer pagers are
        // untouched.
        if (viewParent instanceof ViewPager2) {
            viewParent.requestDisallowInterceptTouchEvent(enabled);
            ((ViewPager2)(viewParent)).setUserInputEnabled(enabled);
        } else {
            toggleViewPagerScrolling(viewParent.getParent(), enabled);
        }
    }
}
