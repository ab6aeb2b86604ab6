package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The user's own votes on a participant or, summed up, on a whole contest.
 */
public class BelsatroMyVotes extends RealmObject {

    private int freeCount;
    private int paidCount;
    private int totalCount;
    /** The user's rating has been sent */
    private boolean voted;
    private RealmList<BelsatroSubRating> subRatings = new RealmList<>();
    /** Unique voter count of the server when the user first voted; see VoteCountData.getUniqueVoterCount() */
    private long previousUniqueVoterCount;

    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }

    public int getPaidCount() {
        return paidCount;
    }

    public void setPaidCount(int paidCount) {
        this.paidCount = paidCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean hasVoted() {
        return totalCount > 0;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public void setSubRatings(RealmList<BelsatroSubRating> subRatings) {
        this.subRatings = subRatings;
    }

    long getPreviousUniqueVoterCount() {
        return previousUniqueVoterCount;
    }

    public void setPreviousUniqueVoterCount(long previousUniqueVoterCount) {
        this.previousUniqueVoterCount = previousUniqueVoterCount;
    }
}
