/*
 * Shows how many free (green) and paid (gold) votes the user gave a participant, each count in its
 * own star view, and animates a star when its count grows. onUpdate compares the new counts
 * against those stored by the previous call, and it animates only when the same participant key is
 * shown again. Rebinding to another participant therefore shows new numbers without animating.
 * Either star may be null and is then skipped, and an optional video tag view is shown only when
 * the participant has a video.
 */
package com.belsatro.sdk.util.view.contest.skin.component;


import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

public class ParticipantSkinVoteCountStar implements SkinComponent {

    private final BelsatroVoteCountStar freeVoteCountStar;
    private final BelsatroVoteCountStar goldVoteCountStar;

    @Nullable
    private View videoTagView;

    /* Variables for animations */
    private int greenVoteCount;
    private int goldVoteCount;
    /**
     * Key of the participant shown last; it starts null, so TextUtils.equals fails on the first
     * update and nothing animates then.
     */
    private String participantKey;

    public ParticipantSkinVoteCountStar(BelsatroVoteCountStar freeVoteCountStar, BelsatroVoteCountStar goldVoteCountStar) {
        this.freeVoteCountStar = freeVoteCountStar;
        this.goldVoteCountStar = goldVoteCountStar;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        int greenCount = myVotes.getFreeCount();
        if (freeVoteCountStar != null) {
            // Example: same key, previous green count 2, now 3 gives 2 < 3 and animates; a drop
            // from 3 to 2, or a different participant key, does not animate.
            if (TextUtils.equals(participantKey, participant.getKey()) && greenVoteCount < greenCount) {
                BelsatroVoteService.animateVotes(freeVoteCountStar, null);
            }
            // A count of 0 removes the star with GONE instead of showing zero.
            if (greenCount > 0) {
                freeVoteCountStar.setText(String.valueOf(greenCount));
                freeVoteCountStar.setVisibility(View.VISIBLE);
            } else {
                freeVoteCountStar.setVisibility(View.GONE);
            }
        }

        int goldCount = myVotes.getPaidCount();
        if (goldVoteCountStar != null) {
            if (TextUtils.equals(participantKey, participant.getKey()) && goldVoteCount < goldCount) {
                BelsatroVoteService.animateVotes(goldVoteCountStar, null);
            }
            if (goldCount > 0) {
                goldVoteCountStar.setText(String.valueOf(goldCount));
                goldVoteCountStar.setVisibility(View.VISIBLE);
            } else {
                goldVoteCountStar.setVisibility(View.GONE);
            }
        }
        // Stored after both stars are handled, even when a star is null, so the next call compares
        // against this update.
        participantKey = participant.getKey();
        greenVoteCount = greenCount;
        goldVoteCount = goldCount;

        // Stays null unless setVideoTagView was called.
        if (videoTagView != null) {
            videoTagView.setVisibility(participant.getVideo() != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onUpdateStyle(StyleUtilEngine engine) {
        SkinComponent.super.onUpdateStyle(engine);
    }

    /**
     * Returns the SkinComponent type rather than this class, so further chained calls see only the
     * interface.
     */
    public SkinComponent setVideoTagView(View videoTagView) {
        this.videoTagView = videoTagView;
        return this;
    }
}
