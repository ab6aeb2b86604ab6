package com.belsatro.sdk.db.realm.model.contest;

import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * Local record of one vote the user gave, kept for the free vote renewal rules (cooldown and day
 * interval). Never sent to or read from the server.
 */
public class GivenVote extends RealmObject {

    /** type of a free vote; 1 is a paid (star) vote */
    private static final int TYPE_FREE = 0;

    @PrimaryKey
    private String voteId;
    private String contestKey;
    private String participantKey;
    private int type;
    private Date timestamp;

    /**
     * Free votes in the contest given within the renewal cooldown, oldest first.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesContestByCooldown(Realm realm, BelsatroContestData contest) {
        return freeVotesSince(realm, contest.getKey(), getCooldownStart(contest)).findAll();
    }

    /**
     * Free votes for the participant given within the renewal cooldown, oldest first.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesParticipantCooldown(Realm realm, BelsatroContestData contest, BelsatroParticipantData participant) {
        return freeVotesSince(realm, contest.getKey(), getCooldownStart(contest))
                .equalTo("participantKey", participant.getKey())
                .findAll();
    }

    /**
     * Free votes in the contest given since the last day interval reset, oldest first.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesContestByDayInterval(Realm realm, BelsatroContestData contest) {
        return freeVotesSince(realm, contest.getKey(), getDayIntervalStart(contest)).findAll();
    }

    /**
     * Free votes for the participant given since the last day interval reset, oldest first.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesParticipantDayInterval(Realm realm, BelsatroContestData contest, BelsatroParticipantData participant) {
        return freeVotesSince(realm, contest.getKey(), getDayIntervalStart(contest))
                .equalTo("participantKey", participant.getKey())
                .findAll();
    }

    public static void removeGivenVotes(Realm realm, List<String> voteIds) {
        for (String voteId : voteIds) {
            realm.where(GivenVote.class).equalTo("voteId", voteId).findAll().deleteAllFromRealm();
        }
    }

    private static RealmQuery<GivenVote> freeVotesSince(Realm realm, String contestKey, Date since) {
        return realm.where(GivenVote.class)
                .equalTo("contestKey", contestKey)
                .equalTo("type", TYPE_FREE)
                .greaterThanOrEqualTo("timestamp", since)
                .sort("timestamp", Sort.ASCENDING);
    }

    private static Date getCooldownStart(BelsatroContestData contest) {
        return new Date(System.currentTimeMillis() - contest.getContestConfig().getRenewFreeVote().getCooldown());
    }

    private static Date getDayIntervalStart(BelsatroContestData contest) {
        BelsatroRenewFreeVote renewFreeVote = contest.getContestConfig().getRenewFreeVote();
        return BelsatroRenewFreeVote.getLastRenewResetTime(renewFreeVote.getDaysBetween(), renewFreeVote.getTime());
    }

    public void setVoteId(String voteId) {
        this.voteId = voteId;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
