/*
 * Binds a vote button to one participant: its content is refreshed from the contest and
 * participant data, and a click runs the shared vote helper for them.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.ParticipantSkinUtils;

public class ParticipantSkinVoteButton implements SkinComponent {

    private final BelsatroVoteButton voteButton;

    public ParticipantSkinVoteButton(BelsatroVoteButton voteButton) {
        this.voteButton = voteButton;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        voteButton.updateContent(contestData, participantData);
        // The listener is replaced on every update, so a click votes for the latest participant.
        voteButton.setOnClickListener(v -> ParticipantSkinUtils.performVote(contestData, participantData));
    }
}
