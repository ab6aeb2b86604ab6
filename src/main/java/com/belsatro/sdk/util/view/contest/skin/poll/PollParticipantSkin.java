/*
 * Renders one poll option row: a radio icon for whether it is my choice, an optional image, the
 * title and a progress bar animated to this option's share of all contest votes. After the data is
 * set, applyStyle resolves colours, font and size from the participant's style with the contest's
 * as parent. It then picks a text colour that contrasts with the part of the bar under the text
 * and sets the row's bottom margin from its position. targetProgress carries the bar's end value
 * from onUpdate to applyStyle. The lifecycle callbacks are empty.
 */
package com.belsatro.sdk.util.view.contest.skin.poll;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinPercentageText;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteComponent;

public class PollParticipantSkin extends AbstractParticipantSkin {

    private static final String TAG = "TextPollParticipantSkin";
    /**
     * Bar resolution: a share maps to 100000 steps, so 1 of 3 votes gives 33333.
     */
    private static final float MAX_PROGRESS = 100000f;
    private ProgressBar progressBar;
    private ImageView selectedIcon;
    private TextView titleTextView;
    private TextView percentageText;
    private ImageView pollImage;
    /**
     * End value of the latest animation; getProgress would still return an in-between value while
     * the bar animates.
     */
    private int targetProgress;

    @Override
    public View createView(Context context) {
        // With a null root, the attach flag has no effect and the inflated layout itself is
        // returned.
        View v = LayoutInflater.from(context).inflate(R.layout.participant_skin_text_poll, null, true);
        selectedIcon = v.findViewById(R.id.participant_skin_poll_selected_icon);
        pollImage = v.findViewById(R.id.participant_skin_poll_image);
        progressBar = v.findViewById(R.id.participant_skin_text_poll_progressbar);
        progressBar.setMax((int) MAX_PROGRESS);
        titleTextView = v.findViewById(R.id.participant_skin_text_poll_text);
        percentageText = v.findViewById(R.id.participant_skin_text_poll_percentage);

        View button = v.findViewById(R.id.participant_skin_text_button);
        registerComponent(new ParticipantSkinVoteComponent(button));
        registerComponent(new ParticipantSkinPercentageText(percentageText));

        // Needs pollImage and titleTextView, so it runs after they are found.
        checkPollImageAndTextSize();
        return v;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, final BelsatroContestData contest) {
        VoteCountData contestVotes = contest.getVoteCountData();
        VoteCountData participantVotes = participant.getVoteCountData();

        // My choice needs both a vote of mine somewhere in the contest and a vote on this
        // participant.
        final boolean isMyChoice = (contestVotes.getMyVotes().getTotalCount() > 0 && participantVotes.hasVoted());
        final int selectedDrawableId = isMyChoice ? R.drawable.belsatro_ic_radio_button_checked : R.drawable.belsatro_ic_radio_button_unchecked;
        selectedIcon.setImageResource(selectedDrawableId);

        BelsatroImageData image = participant.getImage();
        pollImage.setVisibility(image != null ? View.VISIBLE : View.GONE);

        int cornerRadius = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
        BelsatroUtil.view(pollImage).applyRoundedCorners(cornerRadius);
        // Image loading runs even when the view was just hidden for lack of an image.
        participant.getImageChooser().to(pollImage);

        // Handle progressbar
        float contestVoteCount = (float) contest.getVoteCountData().getTotalVoteCount();
        // Animates from the current position, so a new update moves the bar on instead of
        // restarting at zero.
        int fromProgress = progressBar.getProgress();
        // Share of total votes in steps of MAX_PROGRESS: 25 of 100 votes gives 25000. Hidden votes
        // give 0, and with a zero total 0/0 is NaN, which the int cast turns into 0.
        int toProgress = contest.isVotesHidden() ? 0 : (int) (MAX_PROGRESS * (participantVotes.getTotalVoteCount() / contestVoteCount));
        targetProgress = toProgress;
        ValueAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", fromProgress, toProgress);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();

        // Handle text view
        BelsatroUtil.text(titleTextView).html(participant.getTitle());

        // This must come after the progress step because applyStyle picks the text contrast from
        // the bar's target progress.
        applyStyle(contest, participant);
    }

    /**
     * Reads each style value through styleUtil, set up with the participant's style and the
     * contest's as parent, passing the local default for the case where no style supplies one.
     */
    private void applyStyle(BelsatroContestData contest, BelsatroParticipantData participant) {
        int defaultPrimary = ContextCompat.getColor(BelsatroSettings.getContext(), R.color.belsatro_poll_item_fill_color);
        int defaultSecondary = ContextCompat.getColor(BelsatroSettings.getContext(), R.color.belsatro_poll_item_background_color);
        int defaultTextColor = Color.GRAY;
        int defaultTextSizeInSp = 16;
        String defaultFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

        styleUtil.setStyle(participant.getStyle());
        styleUtil.addParentStyle(contest.getKey(), contest.getStyle());
        int primaryColor = styleUtil.getPrimaryColor(defaultPrimary);
        int secondaryColor = styleUtil.getSecondaryColor(defaultSecondary);
        int textColor = styleUtil.getTextColor(defaultTextColor);
        int textSizeInSp = styleUtil.getTextSize(defaultTextSizeInSp);
        String fontKey = styleUtil.getFontKey(defaultFontKey);

        // Equal fill and background would hide the bar, so the fill is darkened by the 0.70
        // factor.
        if(primaryColor == secondaryColor) {
            primaryColor = BelsatroUtil.color().getDarkerColor(primaryColor, 0.70f);
        }

        // Color text depending on what background theme you use
        if(textColor == Color.GRAY) {
            // Only a text colour still equal to the grey default is chosen here, so a style that
            // sets exactly Color.GRAY behaves like none. Past half the bar (over 50000 steps) the
            // text sits mostly on the fill and contrasts with primary: 60000 picks primary, 30000
            // picks secondary.
            int progressColor = targetProgress > progressBar.getMax() / 2 ? primaryColor : secondaryColor;
            // Hidden votes, or no vote on this participant, put the text against the background
            // colour instead.
            progressColor = contest.isVotesHidden() || !participant.getVoteCountData().hasVoted() ? secondaryColor : progressColor;
            textColor = BelsatroUtil.color().getContrastColor(progressColor);
        }

        BelsatroUtil.image(selectedIcon).changeIconTint(textColor);
        progressBar.setProgressTintList(ColorStateList.valueOf(primaryColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(secondaryColor));
        BelsatroUtil.text(titleTextView).setFont(fontKey).setTextColor(textColor).setTextSizeSp(textSizeInSp);
        BelsatroUtil.text(percentageText).setFont(fontKey).setTextColor(textColor).setTextSizeSp(textSizeInSp);

        // Apply margin depending on the amount of poll items
        int defaultMargin = 0;
        // The style's line height serves as the bottom margin in dp.
        int bottomMargin = styleUtil.getLineHeight(defaultMargin);
        // index comes from the base class. Rows before the last keep the style's value, or 4 dp
        // when it is below 1, and the last row gets 0: with 3 participants, index 2 gives 3 > 3,
        // which is false.
        if (contest.getParticipantCount() > index + 1) {
            if (bottomMargin < 1) {
                bottomMargin = 4;
            }
        } else {
            bottomMargin = 0;
        }

        // The margin goes on the skin's parent view, converted from dp to pixels.
        BelsatroUtil.view(parentView).setMarginBottom(BelsatroUtil.view().dpToPx(bottomMargin));
    }

    /**
     * When the large-image setting is on, the image becomes 80 dp square and the title fills the
     * row's height with start gravity; otherwise the layout's own sizes stay.
     */
    private void checkPollImageAndTextSize() {
        boolean bigText = BelsatroSettings.getBoolean(R.bool.belsatro_contest_poll_large_image);
        if (bigText) {
            pollImage.getLayoutParams().width = BelsatroUtil.view().dpToPx(80f);
            pollImage.getLayoutParams().height = BelsatroUtil.view().dpToPx(80f);
            titleTextView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            titleTextView.setGravity(Gravity.START);
        }
    }
}
