/*
 * Builds a buttonless tile with image, my-choice label and title components, and marks the user's
 * vote itself in onUpdate. When this participant has my vote, the label pops in once. The image
 * border shows chosen, or not chosen once the contest has any vote of mine, or nothing. Two flags
 * carry state between updates, so the result depends on earlier updates as well as on the current
 * data.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinMyChoiceLabel;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;

public class NoButtonParticipantSkin extends AbstractParticipantSkin {

    private static final int ANIMATION_DURATION = 300;

    private ImageView myChoiceLabel;
    private ImageView imageView;
    /**
     * True once the pop-in animation has run for the current voted state; it is cleared when the
     * participant has no vote, so a later vote animates again.
     */
    private boolean myChoiceAnimated;
    /**
     * Only ever set to true here, so once the contest reports a vote, later updates keep the
     * not-chosen border even if that vote disappears.
     */
    private boolean participantAlreadyVoted = false;

    @Override
    public View createView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.participant_skin_no_button, null, false);
        imageView = v.findViewById(R.id.participant_skin_default_image);
        myChoiceLabel = v.findViewById(R.id.participant_skin_default_my_choice);

        registerComponent(new ParticipantSkinImage(v.findViewById(R.id.participant_skin_default_image)));
        registerComponent(new ParticipantSkinMyChoiceLabel(v.findViewById(R.id.participant_skin_default_my_choice)));
        registerComponent(new ParticipantSkinTitle(v.findViewById(R.id.participant_skin_default_title)));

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
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();

        if(myVotes.hasVoted()) {
            if (!myChoiceAnimated) {
                // The label starts invisible at 1.4× size and settles to full opacity and 1.0×
                // over 300 ms, with the overshoot carrying the scale briefly past its end value.
                myChoiceLabel.setAlpha(0f);
                myChoiceLabel.setScaleX(1.4f);
                myChoiceLabel.setScaleY(1.4f);
                myChoiceLabel.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(ANIMATION_DURATION).setInterpolator(new OvershootInterpolator()).start();
                myChoiceAnimated = true;
            }
        } else {
            myChoiceAnimated = false;
        }

        if(contest.getVoteCountData().getMyVotes().hasVoted()) {
            participantAlreadyVoted = true;
        }

        // Add my vote color to image
        if(myVotes.getTotalCount() >= 1) {
            // A participant holding at least one of my votes gets the chosen border. Otherwise,
            // after any vote in the contest, it gets the not-chosen border. Otherwise the
            // background is 0x000000, which as ARGB has zero alpha and so is transparent.
            imageView.setBackgroundResource(R.drawable.my_choice_border);
        } else if(participantAlreadyVoted) {
            imageView.setBackgroundResource(R.drawable.my_unchoice_border);
        } else {
            imageView.setBackgroundColor(0x000000);
        }
    }
}
