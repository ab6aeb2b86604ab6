/*
 * Tracks how many paid votes the user has added for a contest participant since a snapshot was
 * taken. initialVotes is fixed at construction. cachedVotes is filled from the local database on
 * first query, or assigned by the caller. Both query methods compare the paid counts of the two.
 */
package com.belsatro.sdk.activity.purchase;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

import java.util.function.Function;

public final class ParticipantVotes {

    public final String participantKey;
    public final BelsatroMyVotes initialVotes;

    /**
     * Null until the first query loads it; assigning a fresh value makes later queries use that
     * value.
     */
    public BelsatroMyVotes cachedVotes;

    public ParticipantVotes(final String participantKey, final BelsatroMyVotes votes) {
        this.participantKey = participantKey;
        this.initialVotes = votes;
    }

    /**
     * Never returns null. A missing participant or missing vote data yields an empty
     * BelsatroMyVotes.
     */
    public static BelsatroMyVotes loadMyVotes(final String participantKey) {
        final BelsatroParticipantData participant = BelsatroRealmHelper.read(realm ->
                BelsatroParticipantData.getContestParticipant(realm, participantKey)).getData();
        BelsatroMyVotes votes = participant != null ? participant.getVoteCountData().getMyVotes() : null;
        if (votes == null) {
            votes = new BelsatroMyVotes();
        }
        return votes;
    }

    /**
     * Returns the current paid count minus the initial one. For example, 2 paid initially and 5
     * now gives 3; the result is negative if the stored count fell. initialVotes must be non-null.
     */
    public final int pendingVoteCount() {
        final Function<BelsatroMyVotes, Integer> countResolver = value -> value.getPaidCount();

        if (cachedVotes == null) {
            cachedVotes = loadMyVotes(participantKey);
        }

        final int nowVoteCount = cachedVotes != null ? countResolver.apply(cachedVotes) : 0;
        final int was = countResolver.apply(initialVotes);
        return nowVoteCount - was;
    }

    /**
     * True exactly when pendingVoteCount would be greater than zero.
     */
    public final boolean hasPendingVotes() {
        final Function<BelsatroMyVotes, Integer> countResolver = value -> value.getPaidCount();

        if (cachedVotes == null) {
            cachedVotes = loadMyVotes(participantKey);
        }

        return (cachedVotes != null ? countResolver.apply(cachedVotes) : 0) > countResolver.apply(initialVotes);
    }
}
