package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.text.NumberFormat;

/**
 * Text helper methods that give plain values.
 */
public class SimpleTextUtilEngine {

    /**
     * @return the number with the locale's digit grouping, e.g. "1,200"
     */
    public String formatNumber(long number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /**
     * @return part of total in whole percents, rounded; 0 when total is 0
     */
    public int getPercentage(long part, long total) {
        if (total <= 0) return 0;
        return (int) Math.round(part * 100.0 / total);
    }

    public int spToPx(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, BelsatroSettings.getContext().getResources().getDisplayMetrics()));
    }

    /**
     * @return the text, or "" for null
     */
    public String optString(@Nullable String text) {
        return text != null ? text : "";
    }

    /**
     * @return the text wrapped in html bold tags, with html characters escaped
     */
    public String boldText(@Nullable String text) {
        return "<b>" + TextUtils.htmlEncode(optString(text)) + "</b>";
    }

    public void hideKeyboard(@Nullable View view) {
        toggleKeyboard(view, false);
    }

    public void toggleKeyboard(@Nullable View view, boolean show) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (show) {
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets the text colour of every TextView under the view.
     *
     * @param includeButtons whether buttons get the colour too
     * @param hintColor      hint colour; null keeps the hints as they are
     */
    public void setViewGroupTextColor(@Nullable View view, @ColorInt int color, boolean includeButtons, @Nullable @ColorInt Integer hintColor) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewGroupTextColor(group.getChildAt(i), color, includeButtons, hintColor);
            }
        } else if (view instanceof TextView && (includeButtons || !(view instanceof Button))) {
            ((TextView) view).setTextColor(color);
            if (hintColor != null) {
                ((TextView) view).setHintTextColor(hintColor);
            }
        }
    }
}
