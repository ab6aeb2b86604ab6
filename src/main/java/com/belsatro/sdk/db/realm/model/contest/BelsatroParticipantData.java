package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * A contest participant (an entry that can be voted or rated) with its vote counts.
 */
public class BelsatroParticipantData extends RealmObject implements DataUpdateInterface, ImageIdentifierInterface {

    @PrimaryKey
    private String key;
    /** set by FetchContestParticipants, not in the participant JSON */
    private String contestKey;
    private String title;
    private String description;
    private String articleKey;
    private String imageKey;
    private BelsatroImageData image;
    private BelsatroVideoData video;
    private BelsatroStyle style;
    private int runningNumber;
    private VoteCountData voteCountData;
    /** time of participation */
    private Date created;
    private Date internalUpdateTime;

    public static BelsatroParticipantData getContestParticipant(Realm realm, String participantKey) {
        return realm.where(BelsatroParticipantData.class).equalTo("key", participantKey).findFirst();
    }

    /**
     * The contest's stored participants in the given order: most voted (and highest rated) by total
     * votes, my highest rated by the user's own votes, both descending; participation time
     * ascending; running number ascending. A null order leaves them unsorted.
     */
    public static RealmResults<BelsatroParticipantData> getContestParticipants(Realm realm, String contestKey, FetchContestParticipants.ParticipantOrder order) {
        RealmQuery<BelsatroParticipantData> query = realm.where(BelsatroParticipantData.class).equalTo("contestKey", contestKey);
        if (order != null) {
            switch (order) {
                case MOST_VOTED:
                case HIGHEST_RATED:
                    query.sort("voteCountData.totalVoteCount", Sort.DESCENDING);
                    break;
                case MY_HIGHEST_RATED:
                    query.sort("voteCountData.myVotes.totalCount", Sort.DESCENDING);
                    break;
                case CONTEST_PARTICIPATION_TIME:
                case PARTICIPATED:
                    query.sort("created", Sort.ASCENDING);
                    break;
                case RUNNING_NUMBER:
                    query.sort("runningNumber", Sort.ASCENDING);
                    break;
            }
        }
        return query.findAll();
    }

    public String getKey() {
        return key;
    }

    public String getContestKey() {
        return contestKey;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public String getImageKey() {
        return imageKey;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    /**
     * From the image object, or from the image key when the participant carries only the key.
     */
    @Override
    public ImageChooser getImageChooser() {
        if (image == null && imageKey != null) {
            return BelsatroUtil.image().getImageChooserForKey(imageKey);
        }
        return BelsatroUtil.image().getImageChooser(image);
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public int getRunningNumber() {
        return runningNumber;
    }

    public void setRunningNumber(int runningNumber) {
        this.runningNumber = runningNumber;
    }

    /**
     * The running number for display; null when the participant has none (0, or negative after a
     * random jumble).
     */
    public String getNumberString() {
        return runningNumber > 0 ? String.valueOf(runningNumber) : null;
    }

    /**
     * Never null: before any counts are stored, an empty row keyed by the participant key.
     */
    public VoteCountData getVoteCountData() {
        return voteCountData != null ? voteCountData : VoteCountData.create(key, contestKey);
    }

    public void setVoteCountData(VoteCountData voteCountData) {
        this.voteCountData = voteCountData;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
