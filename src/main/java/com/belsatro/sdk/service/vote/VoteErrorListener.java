package com.belsatro.sdk.service.vote;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

import org.json.JSONObject;

/**
 * Told on the UI thread when a vote is refused; errorJson describes why and may be null.
 */
public interface VoteErrorListener {
    void onVoteError(BelsatroContestData contestData, BelsatroParticipantData participantData, JSONObject errorJson);
}
