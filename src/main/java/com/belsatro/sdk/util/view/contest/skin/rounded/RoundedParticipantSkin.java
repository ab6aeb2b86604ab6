/*
 * Inflates the rounded participant card and wires its running number, image, title, "my choice"
 * label, free and gold vote stars and vote button into skin components registered with the base
 * skin. On each update it makes the whole card open the participant's content when tapped and
 * hides the vote count on the button. createView must run before onUpdate, because onUpdate uses
 * rootView and voteButton, which only createView assigns. The lifecycle overrides only forward to
 * the base class.
 */
package com.belsatro.sdk.util.view.contest.skin.rounded;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCountStar;

public class RoundedParticipantSkin extends AbstractParticipantSkin {

    /**
     * Assigned in createView; until then it is null, so an earlier onUpdate would throw a
     * NullPointerException.
     */
    private View rootView;
    private BelsatroVoteButton voteButton;


    @Override
    public View createView(Context context) {
        // Inflated with a null parent and attachToRoot false, so the caller is left to attach the
        // returned view to its container.
        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_rounded, null, false);

        TextView runningNumberView = rootView.findViewById(R.id.participant_skin_running_number);
        voteButton = rootView.findViewById(R.id.participant_skin_rounded_vote_button);

        // Each component wraps one view looked up in the freshly inflated layout and is handed to
        // the base skin through registerComponent; the running number falls back to the
        // belsatro_gray resource color.
        registerComponent(new ParticipantSkinRunningNumber(runningNumberView).setDefaultTextColor(context.getResources().getColor(R.color.belsatro_gray)));
        registerComponent(new ParticipantSkinImage(rootView.findViewById(R.id.participant_skin_rounded_image)).setDefaultImageModifier(3));
        registerComponent(new ParticipantSkinTitle(rootView.findViewById(R.id.participant_skin_name_text)).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinMyChoiceLabel(rootView.findViewById(R.id.participant_skin_rounded_my_choice)));
        // The vote-count star component gets two views, the free-vote star and the gold-vote star.
        registerComponent(new ParticipantSkinVoteCountStar(rootView.findViewById(R.id.participant_skin_rounded_free_vote_star), rootView.findViewById(R.id.participant_skin_rounded_gold_vote_star)));
        registerComponent(new ParticipantSkinVoteButton(voteButton));

        return rootView;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        super.onStop(owner);
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        // A new click handler is built on every update, so a tap always carries the participant
        // data from the latest update.
        rootView.setOnClickListener(new OnBelsatroContentClick().setData(participantData));
        // The vote button's own count is switched off on each update.
        voteButton.setVoteCountVisible(false);
    }


}
