/*
 * Shows one participant in a contest result list. createView inflates the layout, hands its child
 * views to registered components, and reads a screen style from the host activity. onUpdate builds
 * the title, shows the vote count icon only when the contest has ended and votes are public, and
 * points the click view at the participant with results shown. It then calls stylize. stylize
 * layers colours from screen, contest and participant style, with each later non-empty value
 * winning. Text colour falls back to a contrast of the final background, and the button drawable
 * follows the background's darkness.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinMyChoiceLabel;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVideoPlayButton;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteButton;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCount;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCountIcon;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteProgressBar;

public class ResultParticipantSkin extends AbstractParticipantSkin {

    /**
     * Kept so that stylize can repaint the whole row's background.
     */
    private View rootView;
    private TextView participantTitleText;

    private ImageView voteCountIcon;
    private TextView voteCountText;
    private View button;
    private BelsatroVoteButton voteButton;

    private BelsatroStyle screenStyle;

    @Override
    public View createView(Context context) {
        // With a null parent, the root's layout attributes are not turned into layout params at
        // inflation time.
        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_result, null, false);
        button = rootView.findViewById(R.id.participant_skin_result_button);
        voteButton = rootView.findViewById(R.id.participant_skin_result_vote_button);
        voteCountIcon = rootView.findViewById(R.id.participant_skin_result_vote_count_icon);

        // The icon component is given light gray as its colour for the not-voted state.
        registerComponent(new ParticipantSkinVoteCountIcon(voteCountIcon)
                .setNotVotedColor(context.getResources().getColor(R.color.belsatro_light_gray)));
        registerComponent(new ParticipantSkinVoteProgressBar(rootView.findViewById(R.id.participant_skin_result_progress)));
        registerComponent(new ParticipantSkinVideoPlayButton(rootView.findViewById(R.id.participant_skin_result_play_button)));
        registerComponent(new ParticipantSkinMyChoiceLabel(rootView.findViewById(R.id.participant_skin_result_my_choice_label)));
        registerComponent(new ParticipantSkinImage(rootView.findViewById(R.id.participant_skin_result_image)));
        participantTitleText = rootView.findViewById(R.id.participant_skin_result_title);
        registerComponent(new ParticipantSkinTitle(participantTitleText)
                .setDefaultTextColor(context.getResources().getColor(R.color.belsatro_black)));
        voteCountText = rootView.findViewById(R.id.participant_skin_result_vote_count);
        registerComponent(new ParticipantSkinVoteCount(voteCountText)
                .setDefaultTextColor(Color.BLACK));
        registerComponent(new ParticipantSkinVoteButton(voteButton));

        // The screen style is read once, and only when hosted in a BelsatroScreenActivity.
        // Otherwise it stays null and stylize() skips the screen layer.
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

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onUpdate(@NonNull BelsatroParticipantData participant, @NonNull BelsatroContestData contest) {
        // The running number from the base class takes precedence, and the participant's own
        // number string is used only when it is empty. For example, running number "3" and title
        // "Rose" gives "3: Rose", with "3:" bold at 1.5 times size.
        String runningNumber = getRunningNumber();
        if (TextUtils.isEmpty(runningNumber)) runningNumber = participant.getNumberString();
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // Empty or whitespace-only numbers add no prefix, so the title stands alone without a
        // dangling colon.
        if (!CTextUtils.isEmpty(runningNumber) && !CTextUtils.isWhitespaceString(runningNumber)) {
            final SpannableString numberText = new SpannableString(runningNumber + ":");
            numberText.setSpan(new RelativeSizeSpan(1.5f), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            numberText.setSpan(new StyleSpan(Typeface.BOLD), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(numberText);
            builder.append(" ");
        }
        builder.append(participant.getTitle());
        participantTitleText.setText(builder);

        // The icon is visible only when the contest is not running and its votes are not hidden;
        // either condition alone hides it.
        if (contest.isRunning() || contest.isVotesHidden()) {
            voteCountIcon.setVisibility(View.GONE);
        } else {
            voteCountIcon.setVisibility(View.VISIBLE);
        }

        // The listener is rebuilt on every update so that it always carries the participant just
        // bound.
        button.setOnClickListener(new OnBelsatroContentClick().setData(participant).setShowResults(true));
        // The vote button is used here without its own count, since the separate vote count text
        // shows it.
        voteButton.setVoteCountVisible(false);

        // Styling runs last, after the text is set, so the colours apply to the current content.
        stylize(contest.getStyle(), participant.getStyle());
    }

    /**
     * Each layer overrides only the fields it sets, in the order screen, contest, participant. For
     * example, a screen style with text and background plus a contest style with only a background
     * gives the contest background and the screen text colour. A participant style with empty
     * fields changes nothing.
     */
    private void stylize(BelsatroStyle contestStyle, BelsatroStyle participantStyle) {
        Integer textColor = null;
        // White is the background when no style layer supplies one. It is reset on every call.
        int bgColor = Color.WHITE;
        if (screenStyle != null) {
            final String screenTextColor = screenStyle.getTextColor();
            if(!CTextUtils.isEmpty(screenTextColor)) {
                textColor = ColorParser.parseHexColor(screenTextColor);
            }

            String screenBgColor = screenStyle.getBgColor();
            if (!CTextUtils.isEmpty(screenBgColor)) {
                bgColor = BelsatroUtil.color().hexToColor(screenBgColor);
            }
        }

        if (contestStyle != null) {
            String contestBgColor = contestStyle.getBgColor();
            final String contestTextColor = contestStyle.getTextColor();
            if(!CTextUtils.isEmpty(contestTextColor)) {
                textColor = ColorParser.parseHexColor(contestTextColor);
            }

            if (!CTextUtils.isEmpty(contestBgColor)) {
                bgColor = BelsatroUtil.color().hexToColor(contestBgColor);
            }
        }

        if (participantStyle != null) {
            String participantBgColor = participantStyle.getBgColor();
            final String participantTextColor = participantStyle.getTextColor();
            if(!CTextUtils.isEmpty(participantTextColor)) {
                textColor = ColorParser.parseHexColor(participantTextColor);
            }

            if (!CTextUtils.isEmpty(participantBgColor)) {
                bgColor = BelsatroUtil.color().hexToColor(participantBgColor);
            }
        }

        // With no text colour in any layer, the text takes a contrast colour of the final
        // background.
        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(bgColor);
        }

        rootView.setBackgroundColor(bgColor);
        participantTitleText.setTextColor(textColor);
        voteCountText.setTextColor(textColor);

        // A dark background gets the white-outlined button drawable, and a light one the black
        // drawable.
        if (BelsatroUtil.color().isDarkColor(bgColor)) {
            button.setBackgroundResource(R.drawable.transparent_button_white);
        } else {
            button.setBackgroundResource(R.drawable.transparent_button_black);
        }
    }
}
