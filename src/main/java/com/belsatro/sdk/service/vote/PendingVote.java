/*
 * Holds one vote for a contest participant. The constructor fixes its keys, type and veri for
 * good. Free and paid counts, sub-ratings, the waiting-submit flag and the two listeners are plain
 * mutable fields that callers set later. No method here checks or synchronizes anything, so the
 * counts can be any int and every reference can be null until it is set.
 */
package com.belsatro.sdk.service.vote;

import java.util.Map;

/**
 * A vote or rating kept in memory until it is sent to the server.
 */
public class PendingVote {

    private final String uuid;
    private final String contestKey;
    private final String participantKey;
    private final String type;
    private final String veri;

    /**
     * Both counts start at 0, and their setters accept any int, negatives included.
     */
    private int freeVotes;
    private int paidVotes;
    /**
     * Null until setSubRatings is called; the setter keeps the caller's map itself, so later
     * changes to that map show up here.
     */
    private Map<String, Integer> subRatings;
    /**
     * False until setWaitingSubmit is called; nothing in this class flips it on its own.
     */
    private boolean waitingSubmit;
    /**
     * Both listeners stay null until set, so whoever reads them must check for null first.
     */
    private VoteListener voteListener;
    private VoteErrorListener errorListener;

    public PendingVote(String uuid, String contestKey, String participantKey, String type, String veri) {
        this.uuid = uuid;
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.type = type;
        this.veri = veri;
    }

    public String getContestKey() {
        return contestKey;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public String getType() {
        return type;
    }

    public String getVeri() {
        return veri;
    }

    public int getFreeVotes() {
        return freeVotes;
    }

    public void setFreeVotes(int freeVotes) {
        this.freeVotes = freeVotes;
    }

    public int getPaidVotes() {
        return paidVotes;
    }

    public void setPaidVotes(int paidVotes) {
        this.paidVotes = paidVotes;
    }

    public Map<String, Integer> getSubRatings() {
        return subRatings;
    }

    public void setSubRatings(Map<String, Integer> subRatings) {
        this.subRatings = subRatings;
    }

    public boolean isWaitingSubmit() {
        return waitingSubmit;
    }

    public void setWaitingSubmit(boolean waitingSubmit) {
        this.waitingSubmit = waitingSubmit;
    }

    public VoteListener getVoteListener() {
        return voteListener;
    }

    public void setVoteListener(VoteListener voteListener) {
        this.voteListener = voteListener;
    }

    public VoteErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(VoteErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
