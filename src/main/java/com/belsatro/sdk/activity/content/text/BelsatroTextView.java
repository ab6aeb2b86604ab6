/*
 * Applies an article field's style to this text view: color, font, pixel text size, line and
 * letter spacing, gravity and a line limit with ellipsis. It then sets the text as HTML, with
 * links clickable only when the raw text carries anchor markup. The time handler is state kept
 * across binds on a reused view. Each bind creates, reconfigures or releases it from the field's
 * custom data, and while it exists no text is set here.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TextUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import org.json.JSONObject;

/**
 * Binds an article field's style and text. When the field's custom data has a "belsatro_time"
 * object, setting the text is left to BelsatroArticleTextTime rather than HTML binding.
 */
public class BelsatroTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Raw text of the last bound field. The anchor check below reads this markup rather than the
     * rendered HTML.
     */
    public String text;
    /**
     * Non-null only while the bound field carries a "belsatro_time" object. The final text step
     * checks it to decide whether to set the text here at all.
     */
    public BelsatroArticleTextTime timeHandler;

    public BelsatroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The time-handler step must run before the styling, because the text step at the end reads
     * timeHandler. For example, custom data holding {"belsatro_time": {...}} creates or
     * reconfigures the handler, and the HTML is then never set by this method.
     */
    public final void bindArticleField(final ArticleFieldData fieldData) {
        BelsatroStyle style = fieldData.getStyle();
        text = fieldData.getText();

        JSONObject customData = fieldData.getCustomData();
        if (customData == null) {
            // Clear any previous timer application
            if (timeHandler != null) {
                timeHandler.release();
                timeHandler = null;
            }
        } else {
            JSONObject belsatroTime = null;
            try {
                belsatroTime = customData.optJSONObject("belsatro_time");
                if (belsatroTime != null) {
                    // toString(2) pretty-prints with two-space indents and declares JSONException,
                    // which is why it sits inside the try. If only this logging throws,
                    // belsatroTime is already assigned and the handler is still set up.
                    QLog.d("BelsatroTextView", "BelsatroTime for fieldID[%s] text[%s]:\n%s", fieldData.getId(), text, belsatroTime.toString(2));
                }
            } catch (Exception e) {
                QLog.w(e, "BelsatroTextView", "Error loading Belsatro time");
            }

            // If the lookup itself throws, belsatroTime stays null and any previous handler is
            // released, just as when "belsatro_time" is absent.
            if (belsatroTime == null) {
                if (timeHandler != null) {
                    timeHandler.release();
                    timeHandler = null;
                }
            }else if (timeHandler == null) {
                // The handler receives this view so it can write the text itself.
                timeHandler = new BelsatroArticleTextTime(fieldData, belsatroTime, this);
            } else {
                // An existing handler is reused and pointed at the new field instead of being
                // replaced.
                timeHandler.configure(fieldData, belsatroTime);
            }
        }

        // Default ellipsize to END
        setEllipsize(TextUtils.TruncateAt.END);

        // This engine is bound to this view and is used only for the HTML step when no time
        // handler exists.
        TextUtilEngine textUtilEngine = BelsatroUtil.text(this);

        // Default color is black
        int color = Color.BLACK;
        String fontKey = null;
        // Without a style the default text size and these zero defaults reach the setters below.
        int textSize = BelsatroSettings.getDimensionPixelSize(R.dimen.default_text_size);
        int maxLines = 0;
        int lineHeight = 0;
        float letterSpace = 0;

        if (style != null) {

            if (!TextUtils.isEmpty(style.getTextColor())) {
                color = BelsatroUtil.color().hexToColor(style.getTextColor());
            }

            fontKey = style.getFontKey();
            // The style size is in sp and is converted to px. A result of 0 or less, for example a
            // style size of 0, falls back to the default dimension. The size is applied later with
            // COMPLEX_UNIT_PX, so it is not scaled twice.
            textSize = BelsatroUtil.text().spToPx(style.getTextSize());
            if (textSize <= 0) {
                textSize = BelsatroSettings.getDimensionPixelSize(R.dimen.default_text_size);
            }

            maxLines = style.getMaxLines();
            lineHeight = style.getTextLineHeight();
            letterSpace = style.getTextLetterSpacing();
        }

        if (lineHeight > 0) {
            // The dp value goes through dpToPx and is added as extra spacing, with a multiplier of
            // 1 leaving the font's own line height unchanged.
            setLineSpacing(BelsatroUtil.view().dpToPx(lineHeight), 1f);
        }

        if (letterSpace > 0) {
            setLetterSpacing(letterSpace);
        }

        setTextColor(color);
        BelsatroFontUtil.getInstance().setFont(this, fontKey);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The style is passed even when it is null, so getGravity decides the default.
        setGravity(BelsatroUtil.view().getGravity(style));

        if (timeHandler == null) {
            textUtilEngine.html(text);

            // Plain substring test on the raw markup. Text containing "<a href=...>" gets
            // clickable links. Empty text takes the first branch before contains is reached.
            if (CTextUtils.isEmpty(text) || (!text.contains("<a") && !text.contains("</a>"))) {
                textUtilEngine.makeLinksNotClickable();
            } else {
                textUtilEngine.makeLinksClickable();
            }
        }

        // A positive limit such as 2 shows two lines ending in an ellipsis. Otherwise
        // Integer.MAX_VALUE lifts any cap left by an earlier bind, and ellipsizing is switched
        // off.
        if (maxLines > 0) {
            setMaxLines(maxLines);
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }


    }

}
