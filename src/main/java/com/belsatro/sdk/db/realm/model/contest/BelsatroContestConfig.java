package com.belsatro.sdk.db.realm.model.contest;

import java.util.Date;

import io.realm.RealmObject;

/**
 * Voting rules and schedule of a contest.
 */
public class BelsatroContestConfig extends RealmObject {

    private BelsatroRatingConfig rating;
    private BelsatroRenewFreeVote renewFreeVote;
    private BelsatroContestOrderingData ordering;
    private BelsatroVoteButtonConfigData voteButton;
    private BelsatroVoteLimits free;
    private BelsatroVoteLimits paid;
    private Date start;
    private Date end;
    /** "always", "after_vote", "hidden_until_end" or "never" */
    private String voteVisibility;
    /** FetchContestParticipants.ParticipantOrder api string */
    private String participantOrder;
    private int limitResultAmount;
    private int shareTopX;
    private boolean voteRemovalAllowed;
    private boolean anonymousVoting;
    private boolean gridHidden;
    private boolean randomized;

    /**
     * Null for a plain voting contest.
     */
    public BelsatroRatingConfig getRating() {
        return rating;
    }

    /**
     * Null when free votes are not renewed.
     */
    public BelsatroRenewFreeVote getRenewFreeVote() {
        return renewFreeVote;
    }

    public BelsatroContestOrderingData getOrdering() {
        return ordering;
    }

    public BelsatroVoteButtonConfigData getVoteButton() {
        return voteButton;
    }

    /**
     * Never null: a contest without free vote limits gets limits of 0.
     */
    public BelsatroVoteLimits getFree() {
        return free != null ? free : new BelsatroVoteLimits();
    }

    /**
     * Null when the contest has no paid votes.
     */
    public BelsatroVoteLimits getPaid() {
        return paid;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * Never null: without a value the votes are always visible.
     */
    public String getVoteVisibility() {
        return voteVisibility != null ? voteVisibility : "always";
    }

    public String getParticipantOrder() {
        return participantOrder;
    }

    public int getLimitResultAmount() {
        return limitResultAmount;
    }

    public int getShareTopX() {
        return shareTopX;
    }

    public boolean isVoteRemovalAllowed() {
        return voteRemovalAllowed;
    }

    public boolean isAnonymousVoting() {
        return anonymousVoting;
    }

    public boolean isGridHidden() {
        return gridHidden;
    }

    public boolean isRandomized() {
        return randomized;
    }
}
