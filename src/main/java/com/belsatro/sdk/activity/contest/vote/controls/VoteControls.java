/*
 * Builds the top and bottom vote fragments for a participant screen and pushes contest,
 * participant and position data into them; no scroll fragment is provided, since attachScroll
 * returns null. Each attach call creates a new fragment and keeps only the latest one.
 * updateControls skips any fragment not yet attached.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public final class VoteControls implements BelsatroParticipantControls {

    public VoteTopFragment topFragment;
    public VoteBottomFragment bottomFragment;

    @Override
    public final Fragment attachTop() {
        topFragment = new VoteTopFragment();
        return topFragment;
    }

    @Override
    public final Fragment attachBottom() {
        bottomFragment = new VoteBottomFragment();
        return bottomFragment;
    }

    @Override
    public final Fragment attachScroll() {
        return null;
    }

    @Override
    public final void updateControls(BelsatroContestData contest, BelsatroParticipantData participant, int index) {
        if (topFragment != null) {
            topFragment.contest = contest;
            topFragment.participant = participant;
            topFragment.updateContent();
        }
        if (bottomFragment != null) {
            // Only the bottom fragment takes the index, for its fallback number.
            bottomFragment.index = index;
            bottomFragment.contest = contest;
            bottomFragment.participant = participant;
            bottomFragment.updateContent();
        }
    }
}
