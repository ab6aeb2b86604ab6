/*
 * Builds a participant tile from the participant_skin_default layout and hands each sub-view to a
 * component object through registerComponent, with several text defaults set to white. onUpdate
 * then does the work the components don't: it fills the running number, rebinds the tile's click
 * handler to the current participant and hides the count on the vote button. The four lifecycle
 * callbacks do nothing. createView must run before onUpdate, because onUpdate uses the fields it
 * assigns.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinMyChoiceLabel;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRunningNumber;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteButton;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCount;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCountIcon;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCountStar;

public class DefaultParticipantSkin extends AbstractParticipantSkin {

    private static final String TAG = "DefaultParticipantSkin";
    /**
     * Clickable area of the tile; its listener is replaced on every update.
     */
    private View button;
    private BelsatroVoteButton voteButton;
    private TextView runningNumberTextView;

    @Override
    public View createView(Context context) {
        // Inflated without a parent, so the caller attaches the returned view.
        View v = LayoutInflater.from(context).inflate(R.layout.participant_skin_default, null, false);
        button = v.findViewById(R.id.participant_skin_default_button);
        runningNumberTextView = v.findViewById(R.id.participant_skin_default_running_number);
        voteButton = v.findViewById(R.id.participant_skin_default_vote_button);

        registerComponent(new ParticipantSkinRunningNumber(runningNumberTextView).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinImage(v.findViewById(R.id.participant_skin_default_image)));
        registerComponent(new ParticipantSkinMyChoiceLabel(v.findViewById(R.id.participant_skin_default_my_choice)));
        registerComponent(new ParticipantSkinTitle(v.findViewById(R.id.participant_skin_default_title)).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinVoteCount(v.findViewById(R.id.participant_skin_default_vote_count)).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinVoteCountIcon(v.findViewById(R.id.participant_skin_default_vote_count_icon)).setNotVotedColor(Color.WHITE));
        registerComponent(new ParticipantSkinVoteButton(voteButton));
        // The star component receives both the free and gold star views, plus the video tag card.
        registerComponent(new ParticipantSkinVoteCountStar(v.findViewById(R.id.participant_skin_default_free_vote_star), v.findViewById(R.id.participant_skin_default_gold_vote_star)).setVideoTagView(v.findViewById(R.id.participant_view_video_tag_card)));

        return v;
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
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        // The running number from the base class wins, and the participant's own number string is
        // only a fallback. For example, an empty running number and a number string of "7" shows
        // "7". If both are empty, the text view keeps whatever it showed before.
        String runningNumber = getRunningNumber();
        if (TextUtils.isEmpty(runningNumber)) runningNumber = participant.getNumberString();
        if (!TextUtils.isEmpty(runningNumber)) runningNumberTextView.setText(runningNumber);
        // A new listener is set each time, so a click opens the participant from the latest
        // update, not an earlier one.
        button.setOnClickListener(new OnBelsatroContentClick().setData(participant));
        // The count is hidden on the button on every update; this layout shows it through its own
        // vote count view.
        voteButton.setVoteCountVisible(false);
    }
}
