/*
 * Wires any view to voting through the vote service. The view is set up inside an update-time
 * canGiveAnyVote callback, and each click asks again, choosing to vote or unvote from that fresh
 * answer.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.view.View;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;

/**
 * Component that uses an arbitrary view to vote for a participant, or to remove the vote
 * when vote removal is allowed. The view is enabled only while the contest is running.
 */
public class ParticipantSkinVoteComponent implements SkinComponent {

    private final View view;

    public ParticipantSkinVoteComponent(View view) {
        this.view = view;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        BelsatroVoteService.canGiveAnyVote(contestData, participantData, canGiveAnyVote -> {
            boolean active = contestData.isRunning();
            // Both flags are computed once per update and captured by the click listener, so a
            // click uses the running state of that update, not of the click moment.
            boolean canRemoveVotes = contestData.getContestConfig().isVoteRemovalAllowed() && active;
            view.setEnabled(active);
            view.setOnClickListener(_view -> {
                if (!active) {
                    return;
                }
                BelsatroVoteService.canGiveAnyVote(contestData, participantData, canGiveVote -> {
                    // A null or false answer counts as no vote left, so removal is tried when
                    // allowed; otherwise the click does nothing.
                    if (Boolean.TRUE.equals(canGiveVote)) {
                        BelsatroVoteService.getInstance().setVote(contestData.getKey(), participantData.getKey(), null, null);
                    } else if (canRemoveVotes) {
                        BelsatroVoteService.getInstance().setUnVote(contestData.getKey(), participantData.getKey(), null, null);
                    }
                });
            });
        });
    }
}
