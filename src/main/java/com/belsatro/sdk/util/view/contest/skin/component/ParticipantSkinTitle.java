/*
 * Shows a participant's title as HTML and styles it. onUpdate sets the content, and an empty title
 * gets hiddenVisibility, which is VISIBLE unless the setter changes it. onUpdateStyle takes text
 * colour, font and size from the style engine. The chaining setters affect only updates made after
 * they are called.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.engine.TextUtilEngine;

public class ParticipantSkinTitle implements SkinComponent {

    private final TextView participantTitleTextView;

    private int defaultTextColor = Color.WHITE;

    private int hiddenVisibility = View.VISIBLE;

    public ParticipantSkinTitle(TextView participantTitleTextView) {
        this.participantTitleTextView = participantTitleTextView;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        String content = participantData.getTitle();
        // The same text engine call sets both the HTML content and the visibility, so an empty
        // title can still occupy space when hiddenVisibility is VISIBLE.
        BelsatroUtil.text(participantTitleTextView).html(content)
                .setVisibility(CTextUtils.isEmpty(content) ? hiddenVisibility : View.VISIBLE);
    }

    @Override
    public void onUpdateStyle(StyleUtilEngine engine) {
        int backgroundcolor = engine.getBackgroundColor(0);
        // A background colour of 0 means the style gives none, and defaultTextColor is used.
        // Otherwise the text gets a colour that contrasts with the background.
        int baseTextColor = backgroundcolor != 0 ? BelsatroUtil.color().getContrastColor(backgroundcolor) : defaultTextColor;
        int textSizeSP = engine.getTextSize(0);

        // A text colour from the style overrides both the contrast colour and the default.
        int textColor = engine.getTextColor(baseTextColor);

        String fontKey = engine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

        TextUtilEngine textUtil = BelsatroUtil.text(participantTitleTextView)
                .textColor(textColor)
                .setFont(fontKey);

        // A size of 0 or less means the style gives none, so the view keeps its current size.
        if (textSizeSP > 0) {
            textUtil.setTextSizeSp(textSizeSP);
        }
    }

    public ParticipantSkinTitle setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        return this;
    }

    public ParticipantSkinTitle setHiddenVisibility(int hiddenVisibility) {
        this.hiddenVisibility = hiddenVisibility;
        return this;
    }

}
