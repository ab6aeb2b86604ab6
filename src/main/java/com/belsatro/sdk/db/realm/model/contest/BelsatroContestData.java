package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A contest: its content, voting config and the contest-wide vote counts.
 */
public class BelsatroContestData extends RealmObject implements DataUpdateInterface, ImageIdentifierInterface {

    /**
     * Where a contest is in its schedule.
     */
    public enum ContestState {
        /** no start time set yet */
        SETUP,
        /** starts later */
        ANNOUNCED,
        RUNNING,
        /** end time passed */
        FINISHED;

        public static ContestState getContestState(BelsatroContestData contest) {
            final BelsatroContestConfig config = contest.getContestConfig();
            final Date start = config.getStart();
            final Date end = config.getEnd();
            final Date now = new Date();
            if (start == null) {
                return SETUP;
            }
            if (now.before(start)) {
                return ANNOUNCED;
            }
            if (end != null && !now.before(end)) {
                return FINISHED;
            }
            return RUNNING;
        }
    }

    @PrimaryKey
    private String key;
    private String title;
    private String text;
    /** "participate", "ordering" ... */
    private String contestType;
    /** "one_vs_one", "swipe", "poll" ... */
    private String skinType;
    private String shopKey;
    /** vote verification token sent with each vote */
    private String veri;
    private int participantCount;
    private BelsatroContestConfig contestConfig;
    private VoteCountData voteCountData;
    private BelsatroImageData image;
    private BelsatroVideoData video;
    private BelsatroStyle style;
    @JsonAdapter(BelsatroRealm.JsonTextAdapter.class)
    private String customData;
    // Gson runs the no-arg constructor, so a fetched contest carries its fetch time
    private Date internalUpdateTime = new Date();

    public static BelsatroContestData getContest(Realm realm, String key) {
        return realm.where(BelsatroContestData.class).equalTo("key", key).findFirst();
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getContestType() {
        return contestType;
    }

    public String getSkinType() {
        return skinType;
    }

    public String getShopKey() {
        return shopKey;
    }

    public String getVeri() {
        return veri;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    /**
     * Never null: a contest without config gets an empty one.
     */
    public BelsatroContestConfig getContestConfig() {
        return contestConfig != null ? contestConfig : new BelsatroContestConfig();
    }

    /**
     * Never null: before any counts are stored, an empty row keyed by the contest key.
     */
    public VoteCountData getVoteCountData() {
        return voteCountData != null ? voteCountData : VoteCountData.create(key, key);
    }

    public void setVoteCountData(VoteCountData voteCountData) {
        this.voteCountData = voteCountData;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(image);
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public JSONObject getCustomData() {
        if (customData == null) {
            return null;
        }
        try {
            return new JSONObject(customData);
        } catch (JSONException e) {
            return null;
        }
    }

    public BelsatroRenewFreeVote getRenewFreeVote() {
        return getContestConfig().getRenewFreeVote();
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public boolean isRunning() {
        return ContestState.getContestState(this) == ContestState.RUNNING;
    }

    /**
     * "never" hides the results always, "hidden_until_end" until the contest is over and
     * "after_vote" until the user has voted.
     */
    public boolean isVotesHidden() {
        switch (getContestConfig().getVoteVisibility()) {
            case "never":
                return true;
            case "hidden_until_end":
                return ContestState.getContestState(this) != ContestState.FINISHED;
            case "after_vote":
                return !getVoteCountData().hasVoted();
            default:
                return false;
        }
    }

    public boolean isPaidVoteAllowed() {
        return getMaxPaidVotesInContest() != 0 && getMaxPaidVotesPerParticipant() != 0;
    }

    public boolean isRemoveVoteAllowed() {
        return getContestConfig().isVoteRemovalAllowed();
    }

    /**
     * Free votes come back after a cooldown or every few days.
     */
    public boolean isRenewEnabled() {
        final BelsatroRenewFreeVote renewFreeVote = getRenewFreeVote();
        return renewFreeVote != null
                && (renewFreeVote.getCooldown() > 0 || renewFreeVote.getDaysBetween() > 0 && renewFreeVote.getTime() != null);
    }

    /**
     * -1 means no limit.
     */
    public int getMaxFreeVotesInContest() {
        return getContestConfig().getFree().getMaxContest();
    }

    /**
     * -1 means no limit.
     */
    public int getMaxFreeVotesPerParticipant() {
        return getContestConfig().getFree().getMaxParticipant();
    }

    /**
     * -1 means no limit, 0 that the contest has no paid votes.
     */
    public int getMaxPaidVotesInContest() {
        final BelsatroVoteLimits paid = getContestConfig().getPaid();
        return paid != null ? paid.getMaxContest() : 0;
    }

    /**
     * -1 means no limit, 0 that the contest has no paid votes.
     */
    public int getMaxPaidVotesPerParticipant() {
        final BelsatroVoteLimits paid = getContestConfig().getPaid();
        return paid != null ? paid.getMaxParticipant() : 0;
    }
}
