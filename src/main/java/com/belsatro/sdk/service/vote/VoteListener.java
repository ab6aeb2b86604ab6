package com.belsatro.sdk.service.vote;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

/**
 * Told on the UI thread when votes of a contest or participant change.
 */
public interface VoteListener {
    void onVoteChange(BelsatroContestData contestData, BelsatroParticipantData participantData, int voteChange);
}
