/*
 * Shows one participant in a rating contest's result list, with image, title, rating bar, the
 * user's rating text and average rating text. createView registers an event callback with
 * BelsatroEventService, and onDestroy removes it. A message whose what equals 56 flashes the row's
 * background toward light red and back, but only while the user has not voted for the bound
 * participant. onUpdate sets the title and click target. When the rating config requires all
 * ratings, it hides the average until the vote service reports every rating submitted, and then
 * also disables the rating bar. It then ends any flash and restyles. The backgroundColor field is
 * shared by stylize and the flash, so the flash starts and ends at the styled colour.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.ColorParser;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinAverageRatingText;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingText;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVideoPlayButton;

public class ResultRatingParticipantSkin extends AbstractParticipantSkin {
    private View rootView;
    private View clickView;
    private BelsatroRatingBar ratingBar;
    private TextView participantTitleText;
    private BelsatroStyle screenStyle;
    private TextView averageRatingText;
    private TextView myRatingText;
    /**
     * Holds the current flash so that a new flash or an update can stop it. It is null when no
     * flash is pending.
     */
    private ValueAnimator colorAnimation;
    /**
     * This colour is not reset per update. When no style layer supplies a background, the value
     * from the previous stylize call, or the initial white, stays in use.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * A single instance is kept so that removeCallback in onDestroy can match the same object that
     * createView added.
     */
    private final Handler.Callback eventCallback;

    public ResultRatingParticipantSkin() {
        eventCallback = message -> {
            // Every other message is ignored, and the callback returns false for all messages.
            if (message.what == 56) {
                highlightIfUnVoted();
            }
            return false;
        };
    }

    /**
     * Does nothing before the first update binds a participant. Flashes the styled background to
     * light red and back over 2400 ms, but only if the user has not voted. Each frame overwrites
     * the background that stylize() set.
     */
    private void highlightIfUnVoted() {
        if (participant == null) {
            return;
        }

        if (!participant.getVoteCountData().getMyVotes().isVoted()) {
            // Cancelling the earlier flash stops two animators from writing the background at the
            // same time.
            if (colorAnimation != null) {
                colorAnimation.cancel();
            }
            // The three-stop range runs from the styled colour to light red and back, so the last
            // frame restores the colour set by stylize.
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                backgroundColor,
                BelsatroSettings.getColor(R.color.belsatro_red_light),
                backgroundColor);
            colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            colorAnimation.setDuration(2400);

            colorAnimation.addUpdateListener(valueAnimator -> {
                int color = (int) valueAnimator.getAnimatedValue();
                // Guards the case where an event arrives before createView has inflated the row.
                if (rootView != null) {
                    rootView.setBackgroundColor(color);
                }
            });
            colorAnimation.start();
        }
    }

    @Override
    public View createView(Context context) {
        // Registration happens once per view creation and is paired with the removal in onDestroy.
        BelsatroEventService.getInstance().addCallback(eventCallback);
        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_result_rating, null, false);
        clickView = rootView.findViewById(R.id.participant_skin_result_rating_click_view);
        ratingBar = rootView.findViewById(R.id.participant_skin_result_rating_bar);
        participantTitleText = rootView.findViewById(R.id.participant_skin_result_rating_title);
        myRatingText = rootView.findViewById(R.id.participant_skin_result_rating_text);
        averageRatingText = rootView.findViewById(R.id.participant_skin_result_rating_average_rating_text);

        // The hollow colour is set before the rating bar component is registered and before any
        // dark-mode switch in stylize.
        ratingBar.setHollowColor(BelsatroSettings.getColor(R.color.belsatro_rating_hollow_color_dark));

        registerComponent(new ParticipantSkinVideoPlayButton(rootView.findViewById(R.id.participant_skin_result_rating_play_button)));
        registerComponent(new ParticipantSkinImage(rootView.findViewById(R.id.participant_skin_result_rating_image)));
        registerComponent(new ParticipantSkinTitle(participantTitleText)
                .setDefaultTextColor(context.getResources().getColor(R.color.belsatro_black)));
        registerComponent(new ParticipantSkinRatingBar(ratingBar));
        registerComponent(new ParticipantSkinRatingText(myRatingText));
        registerComponent(new ParticipantSkinAverageRatingText(averageRatingText));

        if (context instanceof BelsatroScreenActivity) {
            BelsatroScreenData screenData = ((BelsatroScreenActivity) context).getScreenData();
            if (screenData != null) screenStyle = screenData.getStyle();
        }

        return rootView;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // The callback is removed before the base class teardown, so no further event can start a
        // flash on this skin.
        BelsatroEventService.getInstance().removeCallback(eventCallback);
        super.onDestroy(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

    }

    /**
     * Uses the same screen, contest and participant layering as the result skin. It writes the
     * field instead of a local so that highlightIfUnVoted can animate from and back to the chosen
     * colour.
     */
    private void stylize(BelsatroStyle contestStyle, BelsatroStyle participantStyle) {
        Integer textColor = null;
        if (screenStyle != null) {
            final String screenTextColor = screenStyle.getTextColor();
            if (!CTextUtils.isEmpty(screenTextColor)) {
                textColor = ColorParser.parseHexColor(screenTextColor);
            }

            String screenBgColor = screenStyle.getBgColor();
            if (!CTextUtils.isEmpty(screenBgColor)) {
                backgroundColor = BelsatroUtil.color().hexToColor(screenBgColor);
            }
        }

        if (contestStyle != null) {
            String contestBgColor = contestStyle.getBgColor();
            final String contestTextColor = contestStyle.getTextColor();
            if (!CTextUtils.isEmpty(contestTextColor)) {
                textColor = ColorParser.parseHexColor(contestTextColor);
            }

            if (!CTextUtils.isEmpty(contestBgColor)) {
                backgroundColor = BelsatroUtil.color().hexToColor(contestBgColor);
            }
        }

        if (participantStyle != null) {
            String participantBgColor = participantStyle.getBgColor();
            final String participantTextColor = participantStyle.getTextColor();
            if (!CTextUtils.isEmpty(participantTextColor)) {
                textColor = ColorParser.parseHexColor(participantTextColor);
            }

            if (!CTextUtils.isEmpty(participantBgColor)) {
                backgroundColor = BelsatroUtil.color().hexToColor(participantBgColor);
            }
        }

        // With no text colour in any layer, all three texts take a contrast colour of the
        // background.
        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        }

        rootView.setBackgroundColor(backgroundColor);
        averageRatingText.setTextColor(textColor);
        participantTitleText.setTextColor(textColor);
        myRatingText.setTextColor(textColor);
        // The rating bar switches to its dark mode whenever the background counts as dark.
        ratingBar.setDarkMode(BelsatroUtil.color().isDarkColor(backgroundColor));
    }

    @Override
    public void onUpdate(@NonNull BelsatroParticipantData participant, @NonNull BelsatroContestData contest) {
        String runningNumber = getRunningNumber();
        // An empty running number falls back to the participant's number. A whitespace-only result
        // then gets no prefix at all.
        if (TextUtils.isEmpty(runningNumber)) runningNumber = participant.getNumberString();
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!CTextUtils.isEmpty(runningNumber) && !CTextUtils.isWhitespaceString(runningNumber)) {
            final SpannableString numberText = new SpannableString(runningNumber + ":");
            numberText.setSpan(new RelativeSizeSpan(1.5f), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            numberText.setSpan(new StyleSpan(Typeface.BOLD), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(numberText);
            builder.append(" ");
        }
        builder.append(participant.getTitle());
        participantTitleText.setText(builder);

        // The listener is rebuilt on each update so that it refers to the participant just bound.
        clickView.setOnClickListener(new OnBelsatroContentClick().setData(participant).setShowResults(true));

        BelsatroRatingConfig rating = contest.getContestConfig().getRating();
        // Without a rating config, or when not all ratings are required, the average text's
        // visibility and the bar's enabled state are left as they are.
        if (rating != null) {
            if (rating.isAllRatingsRequired()) {
                // The average is hidden before the asynchronous query, so it stays hidden until
                // the answer arrives.
                averageRatingText.setVisibility(View.GONE);
                BelsatroVoteService.getInstance().isAllSubmitted(contest, submitted -> {
                    // A null result counts as not submitted. Once all ratings are submitted, the
                    // average is shown and the bar stops taking input.
                    boolean isAllSubmitted = Boolean.TRUE.equals(submitted);
                    averageRatingText.setVisibility(isAllSubmitted ? View.VISIBLE : View.GONE);
                    ratingBar.setRatingEnabled(!isAllSubmitted);
                });
            }
        }

        // end() jumps the flash to its final frame, so it must run before stylize().
        // Otherwise that frame could overwrite the styled background afterwards.
        if(colorAnimation != null) {
            colorAnimation.end();
            // Clearing the reference lets the next highlight start without cancelling an animator
            // that has already ended.
            colorAnimation = null;
        }

        stylize(contest.getStyle(), participant.getStyle());
    }
}
