/*
 * Keeps the signed-in user's contest votes and ratings in Realm and sends them to the backend. A
 * vote or unvote is checked against login, the contest's running state and free-vote limits. It
 * then updates the stored participant and contest counts, records each vote as a GivenVote and
 * folds the change into one PendingVote per participant in pendingVoteMap, which a ScheduledVote
 * sends after a short delay that restarts on each click. Ratings go through setMultiVote, replace
 * the participant's stored rating, and are sent at once or held for submitPendingVotes when the
 * rating config requires all ratings. Listeners registered by contest or participant key get
 * detached copies on the UI thread, and static helpers decide vote eligibility, renewal times and
 * participant order. init must run once before getInstance.
 */
package com.belsatro.sdk.service.vote;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.db.realm.model.contest.GivenVote;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.vote.PerformBackendRating;
import com.belsatro.sdk.service.web.request.vote.PerformBackendVote;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its pending state in instance fields, so every call should go through the single object
 * that init creates.
 */
public class BelsatroVoteService extends BelsatroLogService {

    /**
     * Per contest key, whether its ratings count as submitted. submitPendingVotes and
     * isAllSubmitted write it, and isAllSubmitted answers straight from it once a value exists,
     * including a cached false.
     */
    private static final Map<String, Boolean> submittedContestsMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Delay handed to runDelayedAsync before a participant's pending vote is sent;
     * scheduleVoteSending restarts it on every new vote for the same participant, so quick
     * repeated clicks end in one request.
     */
    private static final int VOTE_DELAY = 500;

    /**
     * Set only by init; getInstance throws until then, and init throws if called a second time.
     */
    private static BelsatroVoteService instance;
    /**
     * Told when a vote is refused for login reasons. While it is null such votes end silently,
     * with no error callback either.
     */
    private UnAuthorizedVoteListener unAuthorizedVoteListener;
    /**
     * Only one is held: each submitPendingVotes call replaces it. postPendingVoteToServer reports
     * true to it and clears it when the last pending rating of a contest finishes.
     */
    @Nullable
    private BelsatroResultListener<Boolean> pendingRatingsListener;

    /**
     * Participant keys whose vote request ScheduledVote.run has started and whose result has not
     * yet arrived in onAfterVoteRequest.
     */
    private final Set<String> pendingResultSet = new HashSet<>();
    /**
     * One accumulated, not yet sent change per participant key. Every access locks on the map
     * itself, since callers run on Realm transaction threads, worker threads and request
     * callbacks.
     */
    private final Map<String, PendingVote> pendingVoteMap = new HashMap<>();
    /**
     * Participant key to the ScheduledVote waiting out its delay; the entry is removed as soon as
     * that vote starts running.
     */
    private final Map<String, ScheduledVote> scheduledVoteRequests = new HashMap<>();
    /**
     * Listeners keyed by participant key, or by contest key when registered without a participant;
     * both kinds share this one map.
     */
    private final Map<String, Set<VoteListener>> voteListenerMap = new HashMap<>();

    /**
     * Private so that only init creates the object.
     */
    private BelsatroVoteService() {
        // Do nothing
    }

    public void setUnAuthorizedVoteListener(UnAuthorizedVoteListener unAuthorizedVoteListener) {
        this.unAuthorizedVoteListener = unAuthorizedVoteListener;
    }

    /**
     * Sets vote to given contest and participant.
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param listener          Success Listener
     * @param errorListener     Failed Listener
     */
    public void setVote(@NonNull final String contestKey,
                        @NonNull final String participantKey,
                        @Nullable final VoteListener listener,
                        @Nullable final VoteErrorListener errorListener) {
        // Passing false means one free vote is added (+1) once the limits checks in
        // internalOnVoteClick pass.
        internalOnVoteClick(contestKey, participantKey, listener, errorListener, false);
    }

    /**
     * Sets unvote to given contest and participant.
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param listener          Success Listener
     * @param errorListener     Failed Listener
     */
    public void setUnVote(@NonNull final String contestKey,
                          @NonNull final String participantKey,
                          @Nullable final VoteListener listener,
                          @Nullable final VoteErrorListener errorListener) {
        // Passing true means one free vote is taken away (-1); it is refused quietly when the
        // participant holds no free votes.
        internalOnVoteClick(contestKey, participantKey, listener, errorListener, true);
    }

    /**
     * Sets rating for given participant.
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param ratingValue       Rating value
     * @param subRatings        Sub-ratings
     * @param listener          Success Listener
     * @param errorListener     Failed Listener
     */
    public void setRating(@NonNull final String contestKey,
                        @NonNull final String participantKey,
                        @Nullable final Integer ratingValue,
                        @Nullable final Map<String, Integer> subRatings,
                        @Nullable final VoteListener listener,
                        @Nullable final VoteErrorListener errorListener) {
        // The type follows the sub-ratings: any non-empty map makes it "sub_rating", else
        // "rating". Example: {taste:3, look:4} gives "sub_rating" with a stored total of 7.
        // Passing false for the last argument lets the rating be sent at once unless the contest
        // waits for a submit.
        setMultiVote((subRatings == null || subRatings.isEmpty()) ? "rating" : "sub_rating", contestKey, participantKey, ratingValue, subRatings, listener, errorListener, false);
    }

    /**
     * Resets given participant rating
     *
     * @param participantData  Pending vote of the participant to reset
     */
    private void resetParticipantRating(@NonNull final PendingVote participantData) {
        // Undoes the user's own rating for one participant after its request failed or its unsent
        // vote was cleared, then reports the failure to that pending vote's error listener.
        final String participantKey = participantData.getParticipantKey();
        // onAfterTransaction ignores the success flag, so the failure is reported even when the
        // reset itself could not run; notifyVoteFail finds no participant in that case and calls
        // nothing.
        BelsatroRealmHelper.transaction(r -> {
            final BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(r, participantKey);
            // A participant missing from Realm leaves nothing to reset.
            if (participant == null) {
                e("Unable to set Rating for participant[%s]", participantKey);
                return;
            }
            final VoteCountData participantVoteCountData = participant.getVoteCountData();
            final BelsatroMyVotes myVotes = participantVoteCountData.getMyVotes();
            // All three counts go to 0 together, so total stays equal to free plus paid.
            myVotes.setTotalCount(0);
            myVotes.setFreeCount(0);
            myVotes.setPaidCount(0);
            // Clearing the sub-ratings and the voted flag makes isAllSubmitted stop counting this
            // participant as rated.
            myVotes.setSubRatings(null);
            myVotes.setVoted(false);
            // The edited child objects are written back and linked to their parents before the
            // participant itself is saved.
            participantVoteCountData.setMyVotes(r.copyToRealm(myVotes));
            participant.setVoteCountData(r.copyToRealmOrUpdate(participantVoteCountData));
            r.copyToRealmOrUpdate(participant);
            d("resetParticipantRating() p[%s]", participantKey);
        }).onAfterTransaction(success -> notifyVoteFail(participantKey, null, participantData.getErrorListener()))
                .runTransactionAsync();
    }

    /**
     * Sets rating vote to given contest and participant.
     *
     * @param type                  Type of the vote
     * @param contestKey            BelsatroKey of Contest
     * @param participantKey        BelsatroKey of Participant
     * @param ratingValue           Rating value
     * @param subRatings            Sub-ratings
     * @param listener              Success Listener
     * @param errorListener         Failed Listener
     * @param isPaidVote            If true, the vote is not sent to server here
     */
    public void setMultiVote(@NonNull final String type,
                             @NonNull final String contestKey,
                             @NonNull final String participantKey,
                             @Nullable final Integer ratingValue,
                             @Nullable final Map<String, Integer> subRatings,
                             @Nullable final VoteListener listener,
                             @Nullable final VoteErrorListener errorListener,
                             final boolean isPaidVote) {
        // A rating needs either a value or at least one sub-rating; when both are absent nothing
        // is stored and no listener is called. This check also makes sure ratingValue is non-null
        // whenever the sub-ratings are empty.
        if(ratingValue == null && (subRatings == null || subRatings.isEmpty())){
            d("No rating or subRating given");
            return;
        }
        // Storing the rating and queueing it share one transaction; onSuccess then notifies
        // registered listeners and onError reports a failure without the caller's listener.
        BelsatroRealmHelper.transaction(r -> {
            // Check contest and participant not null
            final BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);
            // A contest missing from Realm ends the call silently.
            if (contestData == null) return;
            // Looked up before the login check so the unauthorised path can pass it to the error
            // listener; it is checked for null only further down.
            BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);

            // Check user logged in or not
            final BelsatroContestConfig contestConfig = contestData.getContestConfig();
            // Refused when nobody is logged in, or when the user is anonymous and the contest does
            // not allow anonymous voting (&& binds tighter than ||).
            if (!BelsatroSettings.user().isLoggedIn() || !contestConfig.isAnonymousVoting() && BelsatroSettings.user().isAnonymous()) {
                if(unAuthorizedVoteListener!=null) {
                    // The null error JSON tells the error listener that the refusal came from the
                    // login check; detachNotifyOnVoteError only calls it when the participant was
                    // found.
                    detachNotifyOnVoteError(r, contestData, participantData, errorListener, null);
                    unAuthorizedVoteListener.onUnAuthorizedVote(contestData.getKey());
                }
                return;
            }

            // Reached only for an authorised user, so a missing participant here is logged instead
            // of reported.
            if (participantData == null) {
                e("Unable to set Rating for participant[%s]", participantKey);
                return;
            }

            final VoteCountData participantVoteCountData = participantData.getVoteCountData();
            final BelsatroMyVotes myRating = participantVoteCountData.getMyVotes();

            r.copyToRealmOrUpdate(contestData);

            //Add subratings if there is any, sum them up
            final int totalVoteCount = myRating.getTotalCount();
            // totalVoteCount, read just above before any change, tells at the check below whether
            // this is the user's first rating of the participant.
            final Integer finalRatingValue;
            // Sub-ratings win over ratingValue: when any are given their sum becomes the rating
            // and ratingValue is ignored.
            if(subRatings != null && !subRatings.isEmpty()){
                final RealmList<BelsatroSubRating> subRatingsList = new RealmList<>();
                int tempSum = 0;
                for (String subRatingId : subRatings.keySet()) {
                    // Each sub-rating becomes its own Realm object in the list that replaces the
                    // previous sub-ratings.
                    BelsatroSubRating belsatroSubRating = r.createObject(BelsatroSubRating.class);
                    belsatroSubRating.setSubratingId(subRatingId);
                    Integer subRatingScore = subRatings.get(subRatingId);
                    // A null score counts as 0. Example: {a:3, b:null, c:4} stores scores 3, 0 and
                    // 4 and gives a rating of 7.
                    if(subRatingScore == null){
                        subRatingScore = 0;
                    }
                    tempSum += subRatingScore;
                    belsatroSubRating.setValue(subRatingScore);
                    subRatingsList.add(r.copyToRealm(belsatroSubRating));
                    d("subRating[%s]: %d", belsatroSubRating.getSubratingId(), belsatroSubRating.getValue());
                }
                finalRatingValue = tempSum;
                // The new list replaces the old one; a plain rating with no sub-ratings leaves any
                // earlier list in place.
                myRating.setSubRatings(subRatingsList);
            }else{
                finalRatingValue = ratingValue;
            }
            // The unique voter count is kept as a baseline only when the user had not rated this
            // participant before, so re-rating keeps the first baseline.
            if(totalVoteCount <= 0){
                // Not voted before, so current unique voter count is stored
                myRating.setPreviousUniqueVoterCount(participantVoteCountData.getRawUniqueVoterCount());
            }
            // A rating replaces the stored value instead of adding to it. Example: rating 3 and
            // then 5 stores 5 as both free and total count, while the paid count is left as it
            // was.
            myRating.setFreeCount(finalRatingValue);
            myRating.setTotalCount(finalRatingValue);
            participantVoteCountData.setMyVotes(r.copyToRealm(myRating));
            participantData.setVoteCountData(r.copyToRealmOrUpdate(participantVoteCountData));
            r.copyToRealmOrUpdate(participantData);


            final PendingVote pendingVote;
            // The pending-vote update is guarded so ScheduledVote.run, submitPendingVotes and
            // request callbacks never see it half done.
            synchronized (pendingVoteMap) {
                // Add or update pending vote
                final PendingVote pv = pendingVoteMap.get(participantKey);
                // An existing pending vote is reused and keeps its id, type and veri value; only
                // its counts, sub-ratings and listeners change below.
                if (pv == null) {
                    final String uuid = UUID.randomUUID().toString();
                    pendingVote = new PendingVote(uuid, contestKey, participantKey, type, contestData.getVeri());
                } else {
                    pendingVote = pv;
                }
                final BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
                // Without a rating config the waiting flag is left as it was.
                if (ratingConfig != null) {
                    // Rating waits for submit when all ratings are required
                    pendingVote.setWaitingSubmit(ratingConfig.isAllRatingsRequired());
                }
                // Free votes are set to the rating, not added to it, and any paid part is dropped,
                // which matches the stored counts above.
                pendingVote.setFreeVotes(finalRatingValue);
                pendingVote.setPaidVotes(0);
                pendingVote.setSubRatings(subRatings);
                // The listeners are kept on the pending vote; postPendingVoteToServer calls the
                // vote listener once the last pending request of the contest has finished.
                pendingVote.setVoteListener(listener);
                pendingVote.setErrorListener(errorListener);
                pendingVoteMap.put(participantKey, pendingVote);
            }

            // Paid ratings and ratings waiting for a contest-wide submit stay in pendingVoteMap;
            // submitPendingVotes sends the waiting ones later.
            if(!isPaidVote && !pendingVote.isWaitingSubmit()) {
                postPendingVoteToServer(pendingVote, null);
            } else{
                d("Rating waiting to be submitted p[%s]", participantKey);
            }
        }).onSuccess(() -> {
            i("rating set!");
            // Tells registered listeners that counts changed, with a change of 0; the caller's own
            // listener is called later, from the request callback.
            internalNotifyOnVoteChange(contestKey, participantKey);
        }).onError(e -> {
            w(e, "Error setting Rating");
            // notifyVoteFail is called without an error listener here, so only the detached copy
            // is made.
            notifyVoteFail(participantKey, null);
        }).runTransactionAsync();
    }

    /**
     * Performs vote action during internal call
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param listener          Success Listener
     * @param errorListener     Failed Listener
     * @param wasVotedBefore    If true means setting unvote, otherwise setting vote
     */
    private void internalOnVoteClick(@NonNull final String contestKey,
                                     @NonNull final String participantKey,
                                     @Nullable final VoteListener listener,
                                     @Nullable final VoteErrorListener errorListener,
                                     final boolean wasVotedBefore) {
        // The steps run in a fixed order: data exists, user is authorised, contest is running,
        // free-vote limits allow the change, counts are updated, and then the shop may open. Each
        // refusal returns before any count changes.
        BelsatroRealmHelper.transaction(r -> {
            // Get contest and participant data
            final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);
            final BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);
            // Either record missing is reported as error 452 with the contest-ended text, the same
            // as a stopped contest.
            if (participantData == null || contestData == null) {
                if(contestData == null){
                    w("Contest[%s] data is null", contestKey);
                }
                if(participantData == null){
                    w("Contest[%s] participant is null", contestKey);
                }
                // Cant vote
                detachNotifyOnVoteError(r, contestData, participantData, errorListener,
                        makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
                return;
            }

            final BelsatroContestConfig contestConfig = contestData.getContestConfig();
            // Same login rule as in setMultiVote: not logged in, or anonymous where anonymous
            // voting is off.
            if (!BelsatroSettings.user().isLoggedIn() || !contestConfig.isAnonymousVoting() && BelsatroSettings.user().isAnonymous()) {
                if(unAuthorizedVoteListener!=null) {
                    detachNotifyOnVoteError(r, contestData, participantData, errorListener, null);
                    unAuthorizedVoteListener.onUnAuthorizedVote(contestData.getKey());
                }
                return;
            }

            // Modify values
            d("onVote[%s]: %s", participantData.getTitle(), wasVotedBefore);

            // Is Round running
            if (!contestData.isRunning()) {
                // A contest that is not running refuses the vote with error 452.
                detachNotifyOnVoteError(r, contestData, participantData, errorListener,
                        makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
                return;
            }

            // A null result means the change is allowed. A result with error_code is a limit
            // error. An empty object means an unvote with nothing to remove, which ends quietly.
            final JSONObject errorObj = isFreeVoteOk(r, contestData, participantData, wasVotedBefore);
            if (errorObj != null) {
                if(errorObj.has("error_code")){
                    w("Voting FREE not ok: %s", errorObj.toString());
                    detachNotifyOnVoteError(r, contestData, participantData, errorListener, errorObj);
                    // Error 449 means free votes are used up but paid votes are allowed, so the
                    // shop opens when the contest has one and its skin is not "one_vs_one".
                    if (449 == errorObj.optInt("error_code")
                            && !TextUtils.isEmpty(contestData.getShopKey())
                            && !"one_vs_one".equals(contestData.getSkinType())) {
                        openShop(contestData, participantData);
                    }
                }
                return;
            }

            // Unvote is -1 free vote and vote is +1, with no star change; false lets the change be
            // scheduled for sending.
            internalPerformVoteTransaction(r, contestData, participantData, wasVotedBefore ? -1 : 1, 0, listener, false);

            // Go to shop if star votes and all free votes are not available
            if (!wasVotedBefore
                    && !TextUtils.isEmpty(contestData.getShopKey())
                    && !canGiveFreeVote(contestData, participantData, r)
                    && canGiveStarVote(contestData, participantData)
                    && !"one_vs_one".equals(contestData.getSkinType())) {
                // Runs after the counts above were written in the same transaction, so the
                // free-vote check includes this vote. Example: using the last free vote while star
                // votes remain opens the shop at once.
                openShop(contestData, participantData);
            }
        }).runTransactionAsync();
    }

    /**
     * Method used to perform vote transaction
     *
     * @param r                 Current instance of realm
     * @param contestData       Contest Data of current contest
     * @param participantData   Participant Data
     * @param freeChange        Total amount of free votes to add
     * @param starChange        Total amount of star votes to add
     * @param listener          Vote Listener for current vote
     * @param skipSend          Should not be send to server
     */
    private void internalPerformVoteTransaction(@NonNull Realm r,
                                                @NonNull final BelsatroContestData contestData,
                                                @NonNull final BelsatroParticipantData participantData,
                                                int freeChange,
                                                int starChange,
                                                @Nullable final VoteListener listener,
                                                final boolean skipSend) {
        // GivenVote rows are saved first; their ids are kept so a failed send can delete exactly
        // these rows. A negative change such as an unvote saves none.
        final List<String> usedGivenVoteIds = saveGivenVote(r, participantData, freeChange, starChange);

        final String contestKey = contestData.getKey();
        final String participantKey = participantData.getKey();

        // Update participant votes
        final VoteCountData participantVoteCountData = participantData.getVoteCountData();
        final BelsatroMyVotes myVotes = participantVoteCountData.getMyVotes();
        // Own counts never go below 0. Example: free count 0 and freeChange -1 stays 0 rather than
        // -1.
        final int finalFreeCount = Math.max(myVotes.getFreeCount() + freeChange, 0);
        final int finalStarCount = Math.max(myVotes.getPaidCount() + starChange, 0);
        myVotes.setFreeCount(finalFreeCount);
        myVotes.setPaidCount(finalStarCount);
        // The total is rebuilt from the clamped parts, so it always equals free plus paid.
        myVotes.setTotalCount(finalFreeCount + finalStarCount);
        // The participant's baseline unique voter count is refreshed on every vote; the contest's
        // below, as in setMultiVote, only on the first vote in the contest.
        myVotes.setPreviousUniqueVoterCount(participantVoteCountData.getRawUniqueVoterCount());
        // The participant's overall total is moved by the raw change and is not clamped.
        participantVoteCountData.setTotalVoteCount(participantVoteCountData.getTotalVoteCount() + freeChange + starChange);
        participantVoteCountData.setMyVotes(r.copyToRealm(myVotes));

        // Copy participant to realm
        participantData.setVoteCountData(r.copyToRealmOrUpdate(participantVoteCountData));
        r.copyToRealmOrUpdate(participantData);

        // Update existing contest votes
        final VoteCountData contestVoteCountData = contestData.getVoteCountData();
        final BelsatroMyVotes contestMyVotes = contestVoteCountData.getMyVotes();
        if (contestMyVotes.getTotalCount() <= 0) {
            contestMyVotes.setPreviousUniqueVoterCount(contestVoteCountData.getRawUniqueVoterCount());
        }
        // The contest's own counts are clamped at 0 the same way as the participant's.
        contestMyVotes.setFreeCount(Math.max(0, contestMyVotes.getFreeCount() + freeChange));
        contestMyVotes.setPaidCount(Math.max(0, contestMyVotes.getPaidCount() + starChange));
        contestMyVotes.setTotalCount(contestMyVotes.getFreeCount() + contestMyVotes.getPaidCount());
        contestVoteCountData.setTotalVoteCount(contestVoteCountData.getTotalVoteCount() + freeChange + starChange);
        // The update time is set to the device clock at the moment of the change.
        contestVoteCountData.setInternalUpdateTime(new Date());
        contestVoteCountData.setMyVotes(r.copyToRealm(contestMyVotes));

        // Update contest data
        contestData.setVoteCountData(r.copyToRealmOrUpdate(contestVoteCountData));
        r.copyToRealmOrUpdate(contestData);

        final PendingVote pendingVote;
        synchronized (pendingVoteMap) {
            // Add or update pending vote
            final PendingVote pv = pendingVoteMap.get(participantKey);
            // A first vote starts a "voteonly" pending vote; when a rating is already pending for
            // this participant, that entry keeps its rating type and takes the vote change as
            // well.
            if (pv == null) {
                final String uuid = UUID.randomUUID().toString();
                pendingVote = new PendingVote(uuid, contestKey, participantKey, "voteonly", contestData.getVeri());
            } else {
                pendingVote = pv;
            }
            final BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
            if (ratingConfig != null) {
                // Rating waits for submit when all ratings are required
                pendingVote.setWaitingSubmit(ratingConfig.isAllRatingsRequired());
            }
            // Changes add up until the vote is sent. Example: vote, vote, unvote within the delay
            // leaves free votes at 1 and sends a single request.
            pendingVote.setFreeVotes(pendingVote.getFreeVotes() + freeChange);
            pendingVote.setPaidVotes(pendingVote.getPaidVotes() + starChange);
            pendingVoteMap.put(participantKey, pendingVote);
        }

        // Log and notify
        d("onVote[%s] free[%d] star[%d]", participantKey, freeChange, starChange);
        // Listeners hear of the change right away, before the backend has answered.
        detachNotifyOnVoteChange(r, contestData, participantData, listener, freeChange, starChange);

        // Schedule vote sending
        if (!skipSend) {
            // Star changes made only on the device set skipSend and are never scheduled. On a
            // failed send the callback deletes the GivenVote rows saved above.
            scheduleVoteSending(participantKey, () -> BelsatroRealmHelper.transaction(r2 -> {
                // Remove given votes on error
                GivenVote.removeGivenVotes(r2, usedGivenVoteIds);
            }).runTransactionAsync());
        }
    }

    /**
     * Check if Participant is ok for free vote
     *
     * @param realm             Current instance of realm
     * @param givenContestData  Contest Data of current contest
     * @param givenParticipant  Participant Data
     * @param removing          Clicking remove on existing vote
     * @return  Returns null if the vote is ok, otherwise a JSON object describing why not
     */
    @Nullable
    private JSONObject isFreeVoteOk(@NonNull Realm realm, @NonNull final BelsatroContestData givenContestData, @NonNull final BelsatroParticipantData givenParticipant, final boolean removing) {
        // Adding a vote needs a free vote left under canGiveFreeVote's rules; removing one needs
        // at least one free vote on the participant.
        if (!removing) {
            // Check if user has more free votes
            if (!canGiveFreeVote(givenContestData, givenParticipant, realm)) {
                d("Not enough free votes to vote[%d]", 1);
                // 449 is returned when paid votes are allowed, so the caller can offer the shop;
                // in every other case 450 is returned with the unvote message.
                if (givenContestData.isPaidVoteAllowed()) {
                    return makeErrorJson(449,
                            BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_buy_more));
                }else if (givenContestData.isRemoveVoteAllowed()) {
                    return makeErrorJson(450,
                            BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_unvote));
                }else {
                    return makeErrorJson(450,
                            BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_unvote));
                }
            }
        } else if (givenParticipant.getVoteCountData().getMyVotes().getFreeCount() < 1) {
            // The empty object has no error_code, so internalOnVoteClick returns without calling
            // the error listener.
            d("Not enough free votes on participant to remove");
            return new JSONObject();
        }
        return null;
    }

    /**
     * Setups given icon based on vote information
     *
     * @param imageView             Image icon in which needs to update
     * @param givenParticipant      Participant data
     */
    public static void setupVoteIcon(@NonNull final ImageView imageView, @NonNull final BelsatroParticipantData givenParticipant) {
        // Shortcut that uses -1 as the tint for a participant without votes and the primary dark
        // colour as the active tint.
        setupVoteIcon(imageView, givenParticipant, -1, ContextCompat.getColor(imageView.getContext(),R.color.belsatro_primary_dark));
    }

    /**
     * Setups given icon based on vote information
     *
     * @param imageView             Image icon in which needs to update
     * @param givenParticipant      Participant data
     * @param rGreyIcon             Color int of icon tint for participant with no votes
     * @param activeIconColor       Color int of active icon tint
     */
    public static void setupVoteIcon(@Nullable final ImageView imageView, @Nullable final BelsatroParticipantData givenParticipant, @ColorInt final int rGreyIcon, @ColorInt final int activeIconColor) {
        // A null view or participant leaves the icon unchanged.
        if (imageView == null || givenParticipant == null) {
            return;
        }

        // Get vote status and active color
        final boolean hasVoted = givenParticipant.getVoteCountData().hasVoted();
        // Both values are read on the calling thread, so the posted UI work uses only these plain
        // values and not the participant object.
        final int paidCount = givenParticipant.getVoteCountData().getMyVotes().getPaidCount();
        // Update icon state
        BelsatroWorkService.runOnUiThread(() -> {
            if (hasVoted) {
                // Any paid vote turns the icon gold, ahead of the active colour.
                if (paidCount > 0) {
                    BelsatroUtil.image(imageView).changeIconTint(ContextCompat.getColor(imageView.getContext(), R.color.belsatro_gold));
                } else {
                    BelsatroUtil.image(imageView).changeIconTint(activeIconColor);
                }
            } else {
                BelsatroUtil.image(imageView).changeIconTint(rGreyIcon);
            }

            // The activated state mirrors hasVoted, so selectors in the view's drawable can react
            // to it.
            imageView.setActivated(hasVoted);
        });
    }

    public static void animateVotes(View view, @Nullable Boolean before) {
        // A view already animating is left alone, so repeated calls do not restart the animation.
        if (BelsatroUtil.view().isAnimating(view)) {
            return;
        }

        // animates view
        if (view.getVisibility() != View.VISIBLE) {
            // show option with view animators
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.2f, 1.3f, 1f);
            // A hidden view pops in: it scales 0.2 to 1.3 to 1 and fades from 0.2 to full alpha
            // over 400.
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.2f, 1.3f, 1f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.2f, 1.0f);

            // Apply animators to the view
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, alpha);
            anim.setDuration(400);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();

        } else if (before == null || !before) {
            // A visible view bounces 1 to 1.3 to 1 over 264, unless before is true, which leaves
            // it still.
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f, 1f);

            // Apply animators to the view
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
            anim.setDuration(264);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        }
    }

    /**
     * Add contest listener for vote updates
     *
     * @param contestKey        BelsatroKey of Contest
     * @param listener          Listener for adding
     */
    public void addContestListener(@NonNull final String contestKey, @NonNull final VoteListener listener) {
        // Passing no participant key stores the listener under the contest key, where every change
        // in that contest reaches it.
        addVoteListener(contestKey, null, listener);
    }

    /**
     * Remove contest listener for vote updates
     *
     * @param contestKey        BelsatroKey of Contest
     * @param listener          Listener for removing
     */
    public void removeContestListener(@NonNull final String contestKey, @NonNull final VoteListener listener) {
        removeListener(contestKey, null, listener);
    }

    /**
     * Add vote listener
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param listener          Listener for adding
     */
    public void addVoteListener(@NonNull final String contestKey, @Nullable final String participantKey, @NonNull final VoteListener listener) {
        // An empty or null participant key falls back to the contest key; the same rule picks the
        // entry in removeListener.
        final String key = CTextUtils.isEmpty(participantKey) ? contestKey : participantKey;
        synchronized (voteListenerMap) {
            Set<VoteListener> listeners = voteListenerMap.get(key);
            if (listeners == null) {
                listeners = new HashSet<>();
            }
            // The set keeps one copy of each listener, so adding the same one twice still gives
            // one call per change.
            listeners.add(listener);
            voteListenerMap.put(key, listeners);
        }
    }

    /**
     * Remove vote listener for given contest or participant
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param listener          Listener for removing
     */
    public void removeListener(@NonNull final String contestKey, @Nullable final String participantKey, @NonNull final VoteListener listener) {
        // Uses the same key rule as addVoteListener, so the listener must be removed with the same
        // keys it was added with.
        final String key = CTextUtils.isEmpty(participantKey) ? contestKey : participantKey;
        synchronized (voteListenerMap) {
            final Set<VoteListener> listeners = voteListenerMap.get(key);
            if (listeners != null) {
                if (listeners.remove(listener)) {
                    voteListenerMap.put(key, listeners);
                }
            }
        }
    }

    /**
     * Changes star votes of given participant on device without sending them to server
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param totalStar         Amount of star votes to add
     */
    public void deviceStarVoteChange(String contestKey, String participantKey, int totalStar) {
        // Applies a star vote change to local counts only; internalPerformVoteTransaction still
        // saves GivenVote rows and updates the pending vote's paid count, but schedules no send.
        BelsatroRealmHelper.transaction(r -> {
            // Get contest and participant data
            final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);
            final BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);
            // Either record missing is reported as error 452, with no error listener passed.
            if (participantData == null || contestData == null) {
                if(contestData == null){
                    w("Contest[%s] data is null", contestKey);
                }
                if(participantData == null){
                    w("Contest[%s] participant is null", contestKey);
                }
                // Cant vote
                detachNotifyOnVoteError(r, contestData, participantData, null,
                        makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
                return;
            }
            // Modify values
            d("onStarVoteChange[%s]: %s", participantData.getTitle(), false);

            // Example: totalStar 3 saves three GivenVote rows of type 1 and adds 3 to paid and
            // total counts; a negative amount saves no rows and lowers the counts, which stay at 0
            // or above.
            internalPerformVoteTransaction(r, contestData, participantData, 0, totalStar, null, true);
        }).runTransactionAsync();
    }

    public Set<String> getPendingVoteParticipantKeys() {
        // Taken under the map lock so the copy matches one moment of the map.
        synchronized (pendingVoteMap) {
            // Returns a copy of the keys, so later changes to pendingVoteMap do not show through it.
            return new HashSet<>(pendingVoteMap.keySet());
        }
    }

    public boolean hasPendingVotes(final String contestKey, final boolean omitScheduledVotes) {
        boolean result = false;
        // Looks the given key up in the scheduled requests first.
        synchronized (scheduledVoteRequests) {
            result = scheduledVoteRequests.containsKey(contestKey);
        }

        // Unless omitScheduledVotes is true, a miss there is checked against the in-flight set
        // too.
        if (!omitScheduledVotes && !result) {
            synchronized (pendingResultSet) {
                result = pendingResultSet.contains(contestKey);
            }
        }

        return result;
    }

    /**
     * Drops every unsent pending vote of a contest on a worker thread and rolls back each
     * participant's stored rating.
     */
    public void clearUnsentPendingVotes(final String contestKey) {
        // Remove all pending votes related to this contest
        BelsatroWorkService.execute(() -> {
            final Map<String, PendingVote> contestPendingVotes = new HashMap<>();
            synchronized (pendingVoteMap) {
                // Matches are collected first and removed in a second loop, so the map is not
                // changed while its values are being iterated.
                for (PendingVote iPendingVote : pendingVoteMap.values()) {
                    if (contestKey.equals(iPendingVote.getContestKey())) {
                        contestPendingVotes.put(iPendingVote.getParticipantKey(), iPendingVote);
                    }
                }

                for (PendingVote pendingVote : contestPendingVotes.values()) {
                    // Each reset runs in its own async transaction and also reports failure to
                    // that vote's error listener. A ScheduledVote still waiting for this
                    // participant later finds no pending vote and sends nothing.
                    resetParticipantRating(pendingVote);
                    pendingVoteMap.remove(pendingVote.getParticipantKey());
                }
            }
        });
    }

    /**
     * Notify views that vote failed
     *
     * @param participantKey    BelsatroKey of Participant
     * @param jsonObject        Error response of why failed
     */
    public void notifyVoteFail(String participantKey, JSONObject jsonObject) {
        // With no error listener only the detached copy is made, so nothing is called.
        notifyVoteFail(participantKey, jsonObject, null);
    }

    /**
     * Notify given listener that vote failed
     *
     * @param participantKey    BelsatroKey of Participant
     * @param jsonObject        Error response of why failed
     * @param errorListener     Failed Listener
     */
    public void notifyVoteFail(String participantKey, JSONObject jsonObject, VoteErrorListener errorListener) {
        // The contest is found through the participant's own contest key; an unknown participant
        // notifies nothing.
        BelsatroRealmHelper.read(r -> {
            final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);
            if (participantData != null) {
                // The read realm lets detachNotifyOnVoteError copy the data out before it is closed.
                detachNotifyOnVoteError(r, BelsatroContestData.getContest(r, participantData.getContestKey()),
                        participantData, errorListener, jsonObject);
            }
        }).runTransactionAsync();
    }

    /**
     * Sends pending votes to backend immediately, and then optionally activate showing vote responses
     *
     * @param contestData           Given Contest data
     * @param listener              Result listener, called with false if the votes are not submitted
     */
    public void submitPendingVotes(BelsatroContestData contestData, @Nullable BelsatroResultListener<Boolean> listener) {
        // Runs on a worker thread. The listener gets false on the UI thread when the votes are
        // held back, and otherwise true once the last rating request finishes.
        BelsatroWorkService.execute(() -> {
            final List<PendingVote> pendingVotes = new ArrayList<>();
            synchronized (pendingVoteMap) {
                // Pending votes of this contest are taken. Ratings stay in the map until their
                // requests finish; other votes leave it here, as nothing else removes them.
                for (Iterator<PendingVote> iterator = pendingVoteMap.values().iterator(); iterator.hasNext(); ) {
                    final PendingVote iPendingVote = iterator.next();
                    // Only this contest's pending votes are taken; those of other contests stay
                    // untouched.
                    if (contestData.getKey().equals(iPendingVote.getContestKey())) {
                        pendingVotes.add(iPendingVote);
                        if (!"rating".equals(iPendingVote.getType()) && !"sub_rating".equals(iPendingVote.getType())) {
                            iterator.remove();
                        }
                    }
                }
            }

            boolean isSubmitted = false;

            final BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
            final boolean isAllRatingsRequired = ratingConfig != null && ratingConfig.isAllRatingsRequired();

            if (isAllRatingsRequired) {
                // When all ratings are required, every participant must have a pending rating.
                // Example: 5 participants and 4 pending gives false, nothing is sent and the
                // ratings stay in the map.
                isSubmitted = pendingVotes.size() >= contestData.getParticipantCount();
            } else {
                isSubmitted = true;
            }

            // The listener is kept so postPendingVoteToServer can report true once the last rating
            // request finishes and no pending vote of the contest is left.
            pendingRatingsListener = listener;
            // The result is cached even when false, so isAllSubmitted answers from it until it is
            // written again.
            submittedContestsMap.put(contestData.getKey(), isSubmitted);

            if (isSubmitted) {
                for (PendingVote pendingVote : pendingVotes) {
                    // Each vote is sent without a per-request listener; the overall result reaches
                    // the caller through pendingRatingsListener. Votes sent as plain votes do not
                    // touch that listener.
                    postPendingVoteToServer(pendingVote, null);
                }
            } else {
                // Cleared so a later rating request cannot report true for a submit that was
                // refused.
                pendingRatingsListener = null;
                BelsatroWorkService.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onResult(false);
                    }
                });
            }

            d("submitContestRatings() c[%s]: %d isSubmitted: %s", contestData.getKey(), pendingVotes.size(), isSubmitted);
        });
    }

    /**
     * Checks if all ratings of the contest are submitted
     *
     * @param contestData               Given Contest data
     * @param ratingResponseListener    Response listener for result
     */
    public void isAllSubmitted(@NonNull final BelsatroContestData contestData, @NonNull final BelsatroResultListener<Boolean> ratingResponseListener) {

        final String contestKey = contestData.getKey();

        // A cached answer is given at once on the calling thread; otherwise the answer arrives
        // later from the async read.
        Boolean finalIsAllSubmittedCache = submittedContestsMap.get(contestKey);
        if (finalIsAllSubmittedCache != null) {
            ratingResponseListener.onResult(finalIsAllSubmittedCache);
            return;
        }

        // Pending votes determines if votes are all submitted or not
        final Set<String> pendingVoteKeys = getPendingVoteParticipantKeys();

        BelsatroRealmHelper.read(r -> {
            final RealmResults<BelsatroParticipantData> participantData = BelsatroParticipantData
                    .getContestParticipants(r, contestKey, null);

            final BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
            final boolean isAllRatingsRequired = ratingConfig != null && ratingConfig.isAllRatingsRequired();

            boolean hasPending = false;
            int userRatingCount = 0;

            // Check all participants inside one loop and determine all values
            for (final BelsatroParticipantData participant : participantData) {
                if (pendingVoteKeys.contains(participant.getKey())) {
                    hasPending = true;
                }

                if (participant.getVoteCountData().getMyVotes().isVoted()) {
                    userRatingCount++;
                }
            }

            // A pending vote makes the answer false, and this false is not cached.
            if (hasPending) {
                //There is no way all are submitted if there is pending votes
                return false;
            }

            boolean isSubmitted = false;

            // When all are required, every participant must be rated; otherwise one rating is
            // enough. Example: 5 participants with 5 rated gives true, and 0 rated without the
            // rule gives false.
            if (isAllRatingsRequired) {
                isSubmitted = userRatingCount >= contestData.getParticipantCount();
            } else {
                isSubmitted = userRatingCount > 0;
            }

            d("isVotesSubmitted analysis c[%s]: %s", contestKey, isSubmitted);

            // The computed answer is cached, so later calls skip this read.
            submittedContestsMap.put(contestKey, isSubmitted);

            return isSubmitted;
        }).onResult(ratingResponseListener::onResult).runTransactionAsync();
    }

    /**
     * Notify listeners that contest vote changed
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     */
    private void internalNotifyOnVoteChange(@NonNull final String contestKey, @Nullable final String participantKey) {
        // Passes no listener, so only listeners registered for the contest or participant are
        // told.
        internalNotifyOnVoteChange(contestKey, participantKey, null);
    }

    /**
     * Notify listeners that contest vote changed
     *
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     * @param listener          Listener for adding
     */
    private void internalNotifyOnVoteChange(@NonNull final String contestKey, @Nullable final String participantKey, @Nullable final VoteListener listener) {
        // A transaction is used only to read here; the change reported is 0, because the counts
        // were already stored by the caller.
        BelsatroRealmHelper.transaction(r -> {
            final BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);
            // An empty participant key gives a contest-only notification with a null participant.
            final BelsatroParticipantData participantData = !TextUtils.isEmpty(participantKey) ? BelsatroParticipantData.getContestParticipant(r, participantKey) : null;
            if (contestData != null) {
                detachNotifyOnVoteChange(r, contestData, participantData, listener, 0, 0);
            }
        }).runTransactionAsync();
    }

    /**
     * Copies the data out of realm and notifies participant, contest and given listeners on UI thread
     *
     * @param realm             Current instance of realm
     * @param contestData       Contest Data
     * @param participantData   Participant Data
     * @param listener          Vote Listener for current vote
     * @param freeChange        Amount of free votes changed
     * @param starChange        Amount of star votes changed
     */
    private void detachNotifyOnVoteChange(@NonNull Realm realm,
                                          @NonNull final BelsatroContestData contestData,
                                          @Nullable final BelsatroParticipantData participantData,
                                          @Nullable final VoteListener listener,
                                          int freeChange,
                                          int starChange) {
        // Detached copies are made while the Realm is open, because listeners run later on the UI
        // thread after it may be closed.
        final BelsatroContestData contestCopy = realm.copyFromRealm(contestData);
        final BelsatroParticipantData participantCopy = participantData != null ? realm.copyFromRealm(participantData) : null;
        // The change reported is free plus star. Example: an unvote gives -1, and a star-only
        // change of 3 gives 3.
        final int voteChange = freeChange + starChange;

        final Set<VoteListener> contestListeners = new HashSet<>();
        final Set<VoteListener> participantListeners = new HashSet<>();
        // Listener sets are copied under the lock, so the calls below run without holding it and
        // can add or remove listeners freely.
        synchronized (voteListenerMap) {
            if (participantCopy != null) {
                final Set<VoteListener> listeners = voteListenerMap.get(participantCopy.getKey());
                if (listeners != null && !listeners.isEmpty()) {
                    participantListeners.addAll(listeners);
                }
            }
            final Set<VoteListener> listeners = voteListenerMap.get(contestCopy.getKey());
            if (listeners != null && !listeners.isEmpty()) {
                contestListeners.addAll(listeners);
            }
            final Set<VoteListener> keyListeners = voteListenerMap.get(contestCopy.getKey());
            if (keyListeners != null && !keyListeners.isEmpty()) {
                contestListeners.addAll(keyListeners);
            }
        }

        // Each call is posted separately: participant listeners first, then contest listeners,
        // then the caller's own. A listener registered under both keys is called twice.
        for (VoteListener participantListener : participantListeners) {
            BelsatroWorkService.runOnUiThread(() -> participantListener.onVoteChange(contestCopy, participantCopy, voteChange));
        }
        for (VoteListener contestListener : contestListeners) {
            BelsatroWorkService.runOnUiThread(() -> contestListener.onVoteChange(contestCopy, participantCopy, voteChange));
        }
        if (listener != null) {
            BelsatroWorkService.runOnUiThread(() -> listener.onVoteChange(contestCopy, participantCopy, voteChange));
        }
    }

    /**
     * Notifies given error listener on UI thread, copying managed data out of realm when realm is given
     *
     * @param realm             Current instance of realm or null
     * @param contestData       Contest Data
     * @param participantData   Participant Data
     * @param errorListener     Failed Listener
     * @param errorJson         Error of why vote failed
     */
    private void detachNotifyOnVoteError(@Nullable Realm realm,
                                         @Nullable BelsatroContestData contestData,
                                         @Nullable BelsatroParticipantData participantData,
                                         @Nullable final VoteErrorListener errorListener,
                                         @Nullable final JSONObject errorJson) {
        // Both records are needed to build the callback, so a missing one ends the call with no
        // listener called.
        if (contestData == null || participantData == null) {
            return;
        }
        // Only managed objects are copied, and only when a Realm is given to copy from.
        if (realm != null) {
            if (contestData.isManaged()) {
                contestData = realm.copyFromRealm(contestData);
            }
            if (participantData.isManaged()) {
                participantData = realm.copyFromRealm(participantData);
            }
        }
        if (errorListener != null) {
            final BelsatroContestData finalContestData = contestData;
            final BelsatroParticipantData finalParticipantData = participantData;
            // Local copies are needed because the parameters were reassigned and cannot be
            // captured by the lambda.
            BelsatroWorkService.runOnUiThread(() -> errorListener.onVoteError(finalContestData, finalParticipantData, errorJson));
        }
    }

    private JSONObject makeErrorJson(int errorCode, String title, String description) {
        // The error JSON always uses the keys error_code, title and description; callers read
        // error_code with optInt.
        final JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("error_code", errorCode);
            errorJson.put("title", title);
            errorJson.put("description", description);
        } catch (JSONException e) {
            w("Error creating Error JSON");
        }
        return errorJson;
    }

    private void openShop(@NonNull final BelsatroContestData contestData, @NonNull final BelsatroParticipantData participantData) {
        // Opens the "shop" content for the contest's shop key, carrying the contest and
        // participant keys along.
        new OnBelsatroContentClick()
                .setTarget("shop")
                .setKey(contestData.getShopKey())
                .setContestKey(contestData.getKey())
                .setParticipantKey(participantData.getKey())
                .openContent();
    }

    /**
     * Sends given pending vote to backend as a rating or a vote depending on its type
     *
     * @param pendingVote   Vote to send
     * @param listener      Result listener of the request
     */
    private void postPendingVoteToServer(@NonNull final PendingVote pendingVote, @Nullable final BelsatroResultListener<Boolean> listener) {
        // Ratings and sub-ratings use the rating request; every other type, including "voteonly",
        // goes to the vote request.
        final String contestKey = pendingVote.getContestKey();
        final String participantKey = pendingVote.getParticipantKey();
        final String type = pendingVote.getType();
        switch (type) {
            case "sub_rating":
            case "rating":
                // The free vote count carries the rating value here, as setMultiVote stores it
                // there. A failed request rolls the local rating back through
                // resetParticipantRating.
                new PerformBackendRating(contestKey, participantKey, pendingVote.getFreeVotes(), pendingVote.getSubRatings(), pendingVote.getVeri())
                        .setOnErrorListener(errorCode -> resetParticipantRating(pendingVote))
                        .setOnAfterRequestListener(success -> {
                            // The pending vote is removed whatever the outcome. Listeners hear
                            // about the change only when no pending vote of this contest is left.
                            boolean isEmpty = true;
                            synchronized (pendingVoteMap) {
                                pendingVoteMap.remove(pendingVote.getParticipantKey());
                                // After removing this participant's vote, any other pending vote
                                // of the same contest keeps isEmpty false.
                                for (PendingVote iPendingVote : pendingVoteMap.values()) {
                                    if (contestKey.equals(iPendingVote.getContestKey())) {
                                        isEmpty = false;
                                    }
                                }
                            }
                            // Only the last finished request of a contest notifies the vote
                            // listener and reports true to pendingRatingsListener, whatever its
                            // own success flag.
                            if (isEmpty) {
                                internalNotifyOnVoteChange(contestKey, participantKey, pendingVote.getVoteListener());
                                final BelsatroResultListener<Boolean> ratingsListener = pendingRatingsListener;
                                if (ratingsListener != null) {
                                    ratingsListener.onResult(true);
                                    pendingRatingsListener = null;
                                }
                            }
                            // The per-request listener still gets the real success flag, even when
                            // the contest-wide notice above was skipped.
                            if (listener != null) {
                                listener.onResult(success);
                            }
                        }).runRequest();
                break;
            default:
                d("sendPendingVoteToBackend");
                // The vote request carries the accumulated free votes and the veri value taken
                // when the pending vote was created.
                new PerformBackendVote(pendingVote.getContestKey(), pendingVote.getParticipantKey(), pendingVote.getFreeVotes(), pendingVote.getVeri())
                        .setOnAfterRequestListener(success -> {
                            // ScheduledVote passes its listener here, so a failed send deletes the
                            // GivenVote rows it merged.
                            if (listener != null) {
                                listener.onResult(success);
                            }
                        }).runRequest();
                break;
        }
    }

    /**
     * Saves one given vote per changed vote, free votes first
     *
     * @return  Ids of the saved votes
     */
    private List<String> saveGivenVote(@NonNull Realm realm, @NonNull final BelsatroParticipantData participantData, int freeChange, int starChange) {
        final List<String> voteIds = new ArrayList<>();
        // Saves one row per unit of change. A zero or negative total saves none.
        for (int index = 0; index < freeChange + starChange; index++) {
            // 0 for free votes, 1 for star votes
            final int voteType = index >= freeChange ? 1 : 0;
            final GivenVote givenVote = new GivenVote();
            final String voteId = UUID.randomUUID().toString();
            voteIds.add(voteId);
            givenVote.setVoteId(voteId);
            givenVote.setType(voteType);
            givenVote.setParticipantKey(participantData.getKey());
            givenVote.setContestKey(participantData.getContestKey());
            // The timestamp is the device time; getCooldownEndTime later reads it from the last
            // renew-relevant vote.
            givenVote.setTimestamp(new Date());
            realm.copyToRealmOrUpdate(givenVote);
        }
        return voteIds;
    }

    /**
     * Sends participant's pending vote after a delay, restarting the delay on each new vote
     *
     * @param participantKey    BelsatroKey of Participant
     * @param afterVoteFail     Run if sending the vote fails
     */
    private void scheduleVoteSending(String participantKey, Runnable afterVoteFail) {
        synchronized (scheduledVoteRequests) {
            // At most one ScheduledVote per participant waits at a time.
            ScheduledVote scheduledVote = scheduledVoteRequests.get(participantKey);
            if (scheduledVote == null) {
                scheduledVote = new ScheduledVote(participantKey, afterVoteFail);
            } else {
                final ScheduledVote previous = scheduledVote;
                // The earlier send is cancelled, and its failure callback is chained with the new
                // one, so a failed merged send deletes the GivenVote rows of every click it
                // replaced. Example: two clicks within the delay lead to one request, and a
                // failure removes both clicks' rows.
                previous.cancel();
                scheduledVote = new ScheduledVote(participantKey, () -> {
                    if (previous.afterVoteFail != null) {
                        previous.afterVoteFail.run();
                    }
                    if (afterVoteFail != null) {
                        afterVoteFail.run();
                    }
                });
            }
            scheduledVote.cancel();
            // The future is kept so the next click can cancel this send.
            scheduledVote.setFuture(BelsatroWorkService.runDelayedAsync(scheduledVote, VOTE_DELAY));
            scheduledVoteRequests.put(participantKey, scheduledVote);
        }
    }

    public static void canGiveAnyVote(BelsatroContestData contestData, BelsatroParticipantData participantData, BelsatroResultListener<Boolean> listener) {
        // The check reads Realm on a worker thread, and the result is posted to the UI thread.
        BelsatroWorkService.execute(() -> {
            final boolean canVote = canGiveFreeVote(contestData, participantData) || canGiveStarVote(contestData, participantData);
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(canVote));
        });
    }

    public static boolean canGiveFreeVote(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        // Opens its own read Realm for callers that have none; a null result counts as not
        // allowed.
        final Boolean canVote = BelsatroRealmHelper.read(r -> canGiveFreeVote(contestData, participantData, r)).getData();
        if (canVote == null) {
            return false;
        }
        return canVote;
    }

    public static boolean canGiveFreeVote(BelsatroContestData contestData, BelsatroParticipantData participantData, Realm realm) {
        // A missing or stopped contest never allows a free vote.
        if (contestData == null || !contestData.isRunning()) {
            return false;
        }
        final int contestFreeCount = contestData.getVoteCountData().getMyVotes().getFreeCount();
        final int participantFreeCount = participantData != null ? participantData.getVoteCountData().getMyVotes().getFreeCount() : 0;
        // Contests with renewing free votes skip the fixed limits below and use the cooldown or
        // day-interval rules.
        if (contestData.isRenewEnabled()) {
            return canGiveRenewedFreeVote(realm, contestData, participantData);
        }
        // A limit of -1 means unlimited. Example: a contest limit of 10 with 10 free votes already
        // used gives false.
        if (contestData.getMaxFreeVotesInContest() != -1 && contestFreeCount >= contestData.getMaxFreeVotesInContest()) {
            return false;
        }
        // With no participant given, only the contest-wide limit applies.
        return participantData == null || contestData.getMaxFreeVotesPerParticipant() == -1
                || participantFreeCount < contestData.getMaxFreeVotesPerParticipant();
    }

    private static boolean canGiveRenewedFreeVote(Realm realm, BelsatroContestData contestData, BelsatroParticipantData participantData) {
        if (contestData == null || !contestData.isRunning()) {
            return false;
        }
        // A renewing contest without renew settings allows nothing.
        final BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
        if (renewFreeVote == null) {
            return false;
        }
        final String participantKey = participantData != null ? participantData.getKey() : null;
        // A positive cooldown selects the cooldown rule; otherwise the day-interval rule decides.
        if (renewFreeVote.getCooldown() > 0) {
            return canGiveVoteCooldown(realm, contestData.getKey(), participantKey);
        }
        return canGiveVoteDayInterval(realm, contestData.getKey(), participantKey);
    }

    public static boolean canGiveStarVote(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        // Star votes need a running contest and a known participant.
        if (contestData == null || participantData == null || !contestData.isRunning()) {
            return false;
        }
        final int contestPaidCount = contestData.getVoteCountData().getMyVotes().getPaidCount();
        final int participantPaidCount = participantData.getVoteCountData().getMyVotes().getPaidCount();
        // Same -1 means unlimited rule as for free votes, applied to paid counts. Example: a
        // per-participant limit of 5 with 5 paid votes gives false.
        if (contestData.getMaxPaidVotesInContest() != -1 && contestPaidCount >= contestData.getMaxPaidVotesInContest()) {
            return false;
        }
        return contestData.getMaxPaidVotesPerParticipant() == -1 || participantPaidCount < contestData.getMaxPaidVotesPerParticipant();
    }

    private static boolean canGiveVoteCooldown(Realm realm, String contestKey, String participantKey) {
        // Reloads the contest from the given Realm by key instead of using the caller's object.
        final BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (contestData == null || contestData.getContestConfig().getRenewFreeVote() == null) {
            return false;
        }
        final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, participantKey);
        final int participantVoteCount = participantData != null
                ? GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participantData).size() : 0;
        // With a positive contest-wide free limit, a vote is allowed only when the contest-level
        // cooldown query is empty and the participant is under its own limit.
        if (contestData.getMaxFreeVotesInContest() > 0) {
            return GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData).isEmpty()
                    && (contestData.getMaxFreeVotesPerParticipant() == -1
                    || participantVoteCount < contestData.getMaxFreeVotesPerParticipant());
        }
        // Without a contest-wide limit the answer depends on the participant, so an unknown one is
        // refused.
        if (participantData == null) {
            return false;
        }
        final BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();
        // Allowed when unlimited, when below the per-participant limit, or when the participant
        // has no renew-relevant vote. Example: limit 1, free count 1 and no relevant vote gives
        // true.
        return contestData.getMaxFreeVotesPerParticipant() == -1
                || myVotes.getFreeCount() < contestData.getMaxFreeVotesPerParticipant() || participantVoteCount < 1;
    }

    private static boolean canGiveVoteDayInterval(Realm realm, String contestKey, String participantKey) {
        final BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (contestData == null || contestData.getContestConfig().getRenewFreeVote() == null) {
            return false;
        }
        final BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
        final int daysBetween = renewFreeVote.getDaysBetween();
        final Date time = renewFreeVote.getTime();
        // The day-interval rule needs a positive day count and a reference time; without them
        // nothing is allowed.
        if (daysBetween <= 0 || time == null) {
            return false;
        }
        final Collection<?> contestVotes = GivenVote.getRenewRelevantVotesContestByDayInterval(realm, contestData);
        final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, participantKey);
        final int participantVoteCount = participantData != null
                ? GivenVote.getRenewRelevantVotesParticipantDayInterval(realm, contestData, participantData).size() : 0;
        // Same shape as the cooldown rule, but counted with the day-interval queries.
        if (contestData.getMaxFreeVotesInContest() > 0) {
            return contestVotes.isEmpty() && (contestData.getMaxFreeVotesPerParticipant() == -1
                    || participantVoteCount < contestData.getMaxFreeVotesPerParticipant());
        }
        if (participantData == null) {
            return false;
        }
        final BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();
        // Allowed when unlimited, when below the per-participant limit, or when the participant
        // has no vote in the current interval.
        return contestData.getMaxFreeVotesPerParticipant() == -1
                || myVotes.getFreeCount() < contestData.getMaxFreeVotesPerParticipant() || participantVoteCount < 1;
    }

    /**
     * Returns the time when next free vote is available, or -1 if not known
     *
     * @param realm             Current instance of realm
     * @param contestKey        BelsatroKey of Contest
     * @param participantKey    BelsatroKey of Participant
     */
    public static long getCooldownEndTime(Realm realm, String contestKey, String participantKey) {
        final BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        // -1 means unknown: no contest, no renew settings, no relevant last vote, or neither rule
        // configured.
        if (contestData == null || contestData.getContestConfig().getRenewFreeVote() == null) {
            return -1L;
        }
        final BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
        final int cooldown = renewFreeVote.getCooldown();
        final int daysBetween = renewFreeVote.getDaysBetween();
        final Date time = renewFreeVote.getTime();
        // Under the cooldown rule, the end is the last relevant vote plus the cooldown. The
        // contest-wide votes decide when a positive contest limit is set; otherwise the given
        // participant's votes do.
        if (cooldown > 0) {
            GivenVote lastVote = null;
            if (contestData.getMaxFreeVotesInContest() > 0) {
                final RealmResults<GivenVote> contestVotes = GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData);
                if (!contestVotes.isEmpty()) {
                    lastVote = contestVotes.last();
                }
            } else if (!TextUtils.isEmpty(participantKey)) {
                final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, participantKey);
                if (participantData != null) {
                    final RealmResults<GivenVote> participantVotes = GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participantData);
                    if (!participantVotes.isEmpty()) {
                        lastVote = participantVotes.last();
                    }
                }
            }
            if (lastVote != null) {
                final Date timestamp = lastVote.getTimestamp();
                // The cooldown is added to the timestamp's millisecond value. Example: a last vote
                // at T with cooldown 60000 gives T + 60000.
                return new Date(timestamp.getTime() + cooldown).getTime();
            }
        } else if (daysBetween > 0 && time != null) {
            // Under the day rule, the end is the last reset plus daysBetween whole days. Example:
            // daysBetween 2 adds 172800000 ms to the last reset time.
            final long lastResetTime = BelsatroRenewFreeVote.getLastRenewResetTime(daysBetween, time).getTime();
            return TimeUnit.DAYS.toMillis(daysBetween) + lastResetTime;
        }
        return -1L;
    }

    public static float getAverageRating(BelsatroRatingConfig ratingConfig, BelsatroParticipantData participantData) {
        final VoteCountData voteCountData = participantData.getVoteCountData();
        // A participant without unique voters averages 0, which also avoids dividing by zero.
        if (voteCountData.getUniqueVoterCount() <= 0L) {
            return 0f;
        }
        // The float cast on the first operand makes the whole chain float. Example: total 40, 10
        // voters, 5 max per participant and a max rating of 10 gives 40/10 = 4, then 4/5 = 0.8,
        // then 0.8 × 10 = 8.0.
        return (float) voteCountData.getTotalVoteCount() / voteCountData.getUniqueVoterCount()
                / ratingConfig.getMaxPerParticipant() * ratingConfig.getMaxRating();
    }

    public static void checkParticipantOrder(BelsatroContestData contestData, List<BelsatroParticipantData> participants) {
        // -1 means no override, so the running-number order is kept when configured.
        checkParticipantOrder(contestData, participants, -1);
    }

    /**
     * Sorts participants by the order set in contest config
     *
     * @param contestData       Contest Data
     * @param participants      Participants to sort
     * @param orderOverride     1 sorts by votes also when running number order is set
     */
    public static void checkParticipantOrder(BelsatroContestData contestData, List<BelsatroParticipantData> participants, int orderOverride) {
        // Sorts the given list in place; null or empty input leaves it untouched.
        if (contestData == null || participants == null || participants.isEmpty()) {
            return;
        }
        final String participantOrder = contestData.getContestConfig().getParticipantOrder();
        // Hidden votes always sort by running number, highest first, whatever the configured
        // order.
        if (!contestData.isVotesHidden()) {
            if (FetchContestParticipants.ParticipantOrder.PARTICIPATED.apiString.equals(participantOrder)) {
                // Participated order sorts oldest created first.
                Collections.sort(participants, (p1, p2) -> p1.getCreated().compareTo(p2.getCreated()));
            } else if (!FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER.apiString.equals(participantOrder)
                    || 1 == orderOverride) {
                // Otherwise, unless running-number order is set without an override of 1,
                // participants sort highest first: by average rating when the contest has a rating
                // config, else by total votes. Running-number order without the override leaves
                // the list as given.
                final BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
                if (ratingConfig != null) {
                    Collections.sort(participants, (p1, p2) -> Float.compare(getAverageRating(ratingConfig, p2), getAverageRating(ratingConfig, p1)));
                } else {
                    Collections.sort(participants, (p1, p2) -> Long.compare(p2.getVoteCountData().getTotalVoteCount(), p1.getVoteCountData().getTotalVoteCount()));
                }
            }
        } else {
            Collections.sort(participants, (p1, p2) -> Long.compare(p2.getRunningNumber(), p1.getRunningNumber()));
        }
    }

    public static BelsatroVoteService getInstance() {
        // Throws instead of creating lazily, so init must have run.
        if (instance == null) {
            throw new IllegalStateException("VoteService not initialized");
        }
        return instance;
    }

    public static void init() {
        // A second init is refused, so no other object can replace the one holding pending votes.
        if (instance != null) {
            throw new IllegalStateException("VoteService already initialized");
        }
        instance = new BelsatroVoteService();
    }

    /**
     * Delayed sending of a participant's pending vote
     */
    public class ScheduledVote implements Runnable {

        /**
         * Key of the participant whose pending vote this send takes from pendingVoteMap when it
         * runs.
         */
        private final String participantKey;
        /**
         * May combine the failure callbacks of several merged clicks; it may be null.
         */
        private final Runnable afterVoteFail;
        /**
         * Set only after the send is scheduled; until then cancel does nothing.
         */
        private ScheduledFuture<?> future;

        private ScheduledVote(String participantKey, Runnable afterVoteFail) {
            this.participantKey = participantKey;
            this.afterVoteFail = afterVoteFail;
        }

        private void onAfterVoteRequest(Boolean success) {
            // A null result counts as failure.
            if (success == null) {
                success = Boolean.FALSE;
            }
            // The participant stops counting as in flight, whether the send succeeded or not.
            synchronized (pendingResultSet) {
                pendingResultSet.remove(participantKey);
            }
            if (!success && afterVoteFail != null) {
                afterVoteFail.run();
            }
        }

        public void cancel() {
            if (future != null) {
                // false lets a send that is already running finish; only one that has not started
                // is stopped.
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            // Removes itself from the schedule first, so a click arriving now schedules a new send
            // instead of cancelling this one.
            synchronized (scheduledVoteRequests) {
                scheduledVoteRequests.remove(participantKey);
            }
            final PendingVote pendingVote;
            synchronized (pendingVoteMap) {
                // The pending vote is taken out of the map. When clearUnsentPendingVotes or
                // submitPendingVotes removed it first, nothing is sent.
                pendingVote = pendingVoteMap.remove(participantKey);
            }
            if (pendingVote == null) {
                return;
            }

            i("Performing vote contest[%s] participant[%s] freeChange[%d] starChange[%d]",
                    pendingVote.getContestKey(), pendingVote.getParticipantKey(),
                    pendingVote.getFreeVotes(), pendingVote.getPaidVotes());

            // Marked in flight before the request starts, so the in-flight set already holds it
            // while the request runs.
            synchronized (pendingResultSet) {
                pendingResultSet.add(participantKey);
            }
            // The result goes to onAfterVoteRequest, which clears the in-flight mark and runs the
            // failure callback when needed.
            postPendingVoteToServer(pendingVote, success -> onAfterVoteRequest(success));
        }

        public void setFuture(ScheduledFuture<?> future) {
            // Called by scheduleVoteSending right after scheduling, so a later click can cancel
            // this send.
            this.future = future;
        }
    }
}
