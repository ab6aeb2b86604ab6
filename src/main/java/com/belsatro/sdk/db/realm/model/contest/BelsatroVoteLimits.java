package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * Vote limits of a contest (free or paid votes). -1 means no limit, 0 means none allowed.
 */
public class BelsatroVoteLimits extends RealmObject {

    private int maxContest;
    private int maxParticipant;

    public int getMaxContest() {
        return maxContest;
    }

    public int getMaxParticipant() {
        return maxParticipant;
    }
}
