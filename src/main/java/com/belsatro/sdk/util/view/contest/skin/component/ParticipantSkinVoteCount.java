/*
 * Keeps one TextView showing a participant's total vote count. onUpdate sets its visibility from
 * the contest's votes-hidden flag and writes the formatted total. onUpdateStyle applies the text
 * color, font and size that a StyleUtilEngine supplies. The two fluent setters change the fallback
 * text color and the visibility used for hidden votes, so they must run before the update they
 * should affect.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.engine.TextUtilEngine;

public class ParticipantSkinVoteCount implements SkinComponent {

    private final TextView voteCountText;

    private int defaultTextColor = Color.WHITE;
    /**
     * Used while the contest hides votes; the default INVISIBLE keeps the text's layout space, and
     * setHiddenVisibility can replace it with another value such as GONE.
     */
    private int hiddenVisibility = View.INVISIBLE;

    public ParticipantSkinVoteCount(TextView voteCountText) {
        this.voteCountText = voteCountText;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        boolean isVotesHidden = contest.isVotesHidden();
        voteCountText.setVisibility(isVotesHidden ? hiddenVisibility : View.VISIBLE);
        // The count is written even when the view is hidden, so it is already current if the
        // contest later shows votes.
        BelsatroUtil.text(voteCountText).formatNumber(participant.getVoteCountData().getTotalVoteCount());
    }

    @Override
    public void onUpdateStyle(StyleUtilEngine engine) {
        int backgroundColor = engine.getBackgroundColor(0);
        // A background of 0, the default passed to getBackgroundColor, counts as no styled
        // background, so the configurable default applies; otherwise the text takes a color
        // contrasting with that background.
        int textColor = backgroundColor != 0 ? BelsatroUtil.color().getContrastColor(backgroundColor) : defaultTextColor;
        int textSizeSp = engine.getTextSize(0);
        // The derived color is the fallback of the inner getTextColor call, whose result is in
        // turn the fallback of the outer call.
        int textColorStyled = engine.getTextColor(engine.getTextColor(textColor));
        String fontKey = engine.getFontKey(null);
        TextUtilEngine utilEngine = BelsatroUtil.text(voteCountText)
                .setTextColor(textColorStyled)
                .setFont(fontKey);
        // A size of 0, the default from getTextSize(0), leaves the view's current text size
        // untouched.
        if (textSizeSp > 0) {
            utilEngine.setTextSizeSp(textSizeSp);
        }
    }

    public ParticipantSkinVoteCount setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        return this;
    }

    public ParticipantSkinVoteCount setHiddenVisibility(int goneOrInvisible) {
        this.hiddenVisibility = goneOrInvisible;
        return this;
    }


}
