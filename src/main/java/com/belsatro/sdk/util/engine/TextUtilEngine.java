package com.belsatro.sdk.util.engine;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

/**
 * Fluent helpers for one TextView. Each returns this for chaining and does nothing when the view is
 * gone.
 */
public class TextUtilEngine extends ViewUtilEngine<TextView> {

    public TextUtilEngine(TextView textView) {
        super(textView);
    }

    /**
     * Null shows no text.
     */
    public TextUtilEngine html(@Nullable String html) {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setText(html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : null);
        return this;
    }

    public TextUtilEngine textColor(@ColorInt int color) {
        return setTextColor(color);
    }

    public TextUtilEngine setTextColor(@ColorInt int color) {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setTextColor(color);
        return this;
    }

    /**
     * An empty font key keeps the current font.
     */
    public TextUtilEngine setFont(@Nullable String fontKey) {
        TextView textView = getView();
        if (textView == null || CTextUtils.isEmpty(fontKey)) return this;
        BelsatroFontUtil.getInstance().setFont(textView, fontKey);
        return this;
    }

    public TextUtilEngine setTextSizeSp(float sizeSp) {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return this;
    }

    public TextUtilEngine setTextSizePx(int sizePx) {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        return this;
    }

    /**
     * Gravity of the text inside the view.
     */
    @Override
    public TextUtilEngine setGravity(int gravity) {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setGravity(gravity);
        return this;
    }

    /**
     * Applies the style's text colour, font and text size; what the style does not set stays.
     */
    public TextUtilEngine style(@Nullable BelsatroStyle style) {
        TextView textView = getView();
        if (textView == null || style == null) return this;
        if (!CTextUtils.isEmpty(style.getTextColor())) {
            setTextColor(BelsatroUtil.color().hexToColor(style.getTextColor()));
        }
        setFont(style.getFontKey());
        if (style.getTextSize() > 0) {
            setTextSizeSp(style.getTextSize());
        }
        return this;
    }

    /**
     * Shows the number with the locale's digit grouping.
     */
    public TextUtilEngine formatNumber(long number) {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setText(BelsatroUtil.text().formatNumber(number));
        return this;
    }

    public TextUtilEngine makeLinksClickable() {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public TextUtilEngine makeLinksNotClickable() {
        TextView textView = getView();
        if (textView == null) return this;
        textView.setMovementMethod(null);
        return this;
    }

    /**
     * Turns web addresses, e-mail addresses and phone numbers in the text into clickable links.
     */
    public TextUtilEngine linkify() {
        TextView textView = getView();
        if (textView == null) return this;
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return this;
    }
}
