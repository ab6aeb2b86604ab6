/*
 * Shows one contest participant as a square, rounded image tile with its title, vote count and
 * vote button. The view is built once in createView, which hands each child view to a registered
 * component and binds a bounce animator to the image. onUpdate runs with fresh participant and
 * contest data and plays the bounce only when this participant first gains the user's vote. It
 * then restyles the tile: bold text, primary background and full opacity when voted, and otherwise
 * normal text with swapped colours, dimmed if the contest reports a vote. The lifecycle callbacks
 * here do nothing.
 */
package com.belsatro.sdk.util.view.contest.skin.reaction;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteComponent;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCount;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class ReactionParticipantSkin extends AbstractParticipantSkin {

    /**
     * Opacity for a tile without the user's vote while the contest-level vote data reports a vote;
     * every other case uses full opacity.
     */
    private static final float NOT_SELECTED_ALPHA = 0.6f;

    private TextView participantText;
    private TextView voteCountText;

    private Animator bounceAnimator;
    /**
     * Latches after a bounce and clears only when the vote is gone. For updates voted, voted,
     * unvoted, voted, the bounce plays on the first and fourth update only.
     */
    private boolean isAnimating;

    @Override
    public View createView(Context context) {
        // The inherited parentView supplies layout params without the view being attached to it.
        View view = LayoutInflater.from(context).inflate(R.layout.reaction_participant_skin, parentView, false);
        final BelsatroModifiableImageView image = view.findViewById(R.id.inline_contest_row_image);
        image.setAspectRatio(1f);
        BelsatroUtil.view(image).applyRoundedCorners(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));

        participantText = view.findViewById(R.id.inline_contest_participant_text);
        voteCountText = view.findViewById(R.id.inline_contest_row_count);
        View voteButton = view.findViewById(R.id.inline_contest_button);

        registerComponent(new ParticipantSkinVoteComponent(voteButton));
        registerComponent(new ParticipantSkinImage(image).setDefaultScaleType(ImageView.ScaleType.FIT_CENTER));
        registerComponent(new ParticipantSkinTitle(participantText).setHiddenVisibility(View.GONE));
        registerComponent(new ParticipantSkinVoteCount(voteCountText)
                .setDefaultTextColor(Color.BLACK)
                .setHiddenVisibility(View.GONE));

        // Created once per view and reused; startBounceAnimation replays it on the image.
        bounceAnimator = AnimatorInflater.loadAnimator(context, R.animator.inline_voting_image_bounce_animator);
        bounceAnimator.setTarget(image);
        return view;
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

    private void startBounceAnimation() {
        // Cancelling first stops any bounce still running, so each start plays the animation from
        // its beginning.
        bounceAnimator.cancel();
        bounceAnimator.start();
    }

    @Override
    public void onUpdate(@NonNull BelsatroParticipantData participant, @NonNull BelsatroContestData contest) {
        boolean hasMyVotes = participant.getVoteCountData().hasVoted();
        if (hasMyVotes) {
            if (!isAnimating) {
                startBounceAnimation();
                isAnimating = true;
            }
        } else {
            isAnimating = false;
        }

        // The second flag comes from the contest's vote data, not the participant's, and only
        // decides the dimming of an unvoted tile.
        setVotedStatus(hasMyVotes, contest.getVoteCountData().hasVoted());
    }

    private void setVotedStatus(boolean hasMyVotes, boolean hasOtherVotes) {
        // Both colours come from the inherited styleUtil, with the given fallbacks. The voted
        // branch uses them in the order primary then secondary, and the unvoted branch reverses
        // that order.
        int primaryColor = styleUtil.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_primary));
        int secondaryColor = styleUtil.getSecondaryColor(Color.WHITE);
        if (hasMyVotes) {
            participantText.setTypeface(participantText.getTypeface(), Typeface.BOLD);
            voteCountText.setTypeface(voteCountText.getTypeface(), Typeface.BOLD);
            BelsatroUtil.view(parentView).changeViewBackgroundColor(true, primaryColor, secondaryColor);
            // Restores full opacity in case an earlier update dimmed this tile.
            parentView.animate().alpha(1f);
        } else {
            // Building a NORMAL variant of the current typeface removes the bold set by the voted
            // branch. Passing NORMAL as a style to the current typeface would keep it bold.
            participantText.setTypeface(Typeface.create(participantText.getTypeface(), Typeface.NORMAL));
            voteCountText.setTypeface(Typeface.create(voteCountText.getTypeface(), Typeface.NORMAL));
            BelsatroUtil.view(parentView).changeViewBackgroundColor(true, secondaryColor, primaryColor);
            // Dims only when some vote exists in the contest, so before any voting all tiles stay
            // at full opacity.
            if(hasOtherVotes) {
                parentView.animate().alpha(NOT_SELECTED_ALPHA);
            } else {
                parentView.animate().alpha(1f);
            }
        }
    }
}
