package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Vote counts of one participant, or of the whole contest when key is the contest key.
 */
public class VoteCountData extends RealmObject implements DataUpdateInterface {

    /** Participant key, or the contest key for the contest totals */
    @PrimaryKey
    private String key;
    private String contestKey;
    private long totalVoteCount;
    private long uniqueVoterCount;
    private int position;
    private BelsatroMyVotes myVotes;
    private Date internalUpdateTime;

    public static VoteCountData create(String key, String contestKey) {
        VoteCountData data = new VoteCountData();
        data.key = key;
        data.contestKey = contestKey;
        return data;
    }

    public String getKey() {
        return key;
    }

    public long getTotalVoteCount() {
        return totalVoteCount;
    }

    public void setTotalVoteCount(long totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    /**
     * The server's count, plus the user while the server has not yet counted the user's first
     * vote (the count is still the one stored when the user voted).
     */
    public long getUniqueVoterCount() {
        if (myVotes != null && myVotes.hasVoted() && myVotes.getPreviousUniqueVoterCount() == uniqueVoterCount) {
            return uniqueVoterCount + 1;
        }
        return uniqueVoterCount;
    }

    public void setUniqueVoterCount(long uniqueVoterCount) {
        this.uniqueVoterCount = uniqueVoterCount;
    }

    /**
     * The count as the server gave it.
     */
    public long getRawUniqueVoterCount() {
        return uniqueVoterCount;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Never null: without own votes an empty one is returned.
     */
    public BelsatroMyVotes getMyVotes() {
        return myVotes != null ? myVotes : new BelsatroMyVotes();
    }

    public void setMyVotes(BelsatroMyVotes myVotes) {
        this.myVotes = myVotes;
    }

    public boolean hasVoted() {
        return getMyVotes().hasVoted();
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
