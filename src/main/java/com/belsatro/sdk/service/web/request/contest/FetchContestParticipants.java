/*
 * Fetches one page of a contest's participants and either replaces or extends the locally stored
 * list. setupRequest builds a GET with an optional order, the paging token and a timestamp.
 * handleSuccessResult streams the body to collect participants and the next page key. In one
 * synchronous Realm transaction it then clears the contest's old participants on a first page,
 * links each new one to its stored VoteCountData, optionally scrambles running numbers, and
 * upserts them all. The next page key is saved in settings per contest and cleared by
 * internalOnError, and createNextPageRequest chains the pages.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.NextPageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchContestParticipants extends BaseBelsatroRequest<JsonReader, Response> implements NextPageRequest {

    /**
     * Maps each sort choice to the server's order value, and several constants share a value:
     * HIGHEST_RATED and MY_HIGHEST_RATED both send vote_count.
     */
    public enum ParticipantOrder {
        MOST_VOTED("vote_count"), // Most voted first
        CONTEST_PARTICIPATION_TIME("participated"),
        RUNNING_NUMBER("running_number"),
        HIGHEST_RATED(MOST_VOTED.apiString),
        MY_HIGHEST_RATED("vote_count"),
        PARTICIPATED(CONTEST_PARTICIPATION_TIME.apiString);

        public final String apiString;

        ParticipantOrder(String apiString) {
            this.apiString = apiString;
        }
    }

    private final String contestKey;
    private final String nextToken;
    private final ParticipantOrder order;
    private final Date timestamp;

    /**
     * Set from the response's next_page_key while parsing. It stays null when the response has
     * none, and that null is then written to the token saved in settings.
     */
    private String nextPageKey;

    /**
     *
     * @param contestKey Contest key to get
     * @param nextToken Next token to use, if needed
     * @param order Order to be used in listing, null sends no order just like {@link ParticipantOrder#CONTEST_PARTICIPATION_TIME}
     * @param timestamp Timestamp sent with the request, if null will default to {@code BelsatroUtil.time().getDateNowLastMinute()}
     */
    public FetchContestParticipants(String contestKey, String nextToken, ParticipantOrder order, Date timestamp) {
        super(
                "FetchParticipants[" + contestKey + "]next[" + nextToken + "]",
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler()
        );
        this.contestKey = contestKey;
        this.nextToken = nextToken;
        this.order = order;
        if(timestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        }else{
            this.timestamp = timestamp;
        }
        // The check runs only after super has already built the request name, which holds the
        // literal text null; the exception still stops construction.
        if(contestKey == null){
            throw new IllegalStateException("Contest key is null");
        }
        setAuthEnabled(false);
    }

    @Override
    public BaseBelsatroRequest<?,?> createNextPageRequest(String nextToken) {
        // Passes a null timestamp, so each follow-up page takes a fresh getDateNowLastMinute value
        // instead of reusing the first page's timestamp.
        return new FetchContestParticipants(contestKey, nextToken, order, null);
    }

    @Override
    public String getNextPageKey() {
        return nextPageKey;
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String,String> query = new HashMap<>();

        // This is an identity comparison, so only null and CONTEST_PARTICIPATION_TIME omit the
        // parameter. PARTICIPATED still sends order=participated, even though it maps to the same
        // value.
        if(order != null && order != ParticipantOrder.CONTEST_PARTICIPATION_TIME){
            query.put("order", order.apiString);
        }
        if(nextToken != null){
            query.put("next", nextToken);
        }
        String timeString = BelsatroUtil.time().timeServerFormat(timestamp);
        query.put("timestamp", timeString);

        String finalString = BelsatroUtil.api().makeServerXUrl(
                BelsatroSettings.getString(R.string.api_basic_get_contest_participants, contestKey),
                query
        );

        d("%s produced this url: %s for contest with key of  %s", TAG, finalString, contestKey);
        requestBuilder.url(finalString).get();
    }

    @Override
    public void handleSuccessResult(int httpStatus, JsonReader reader) {
        // A null reader stores nothing and leaves the saved next token unchanged.
        if(reader == null) return;

        // Manually handle the root level stream
        List<BelsatroParticipantData> participants = new ArrayList<>();
        Gson gson = BelsatroRealm.getGsonParser();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "participants":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Parse each participant and inject the values
                            BelsatroParticipantData p = (BelsatroParticipantData) gson.fromJson(reader, BelsatroParticipantData.class);
                            // The contest key and update time are set on each parsed item,
                            // overriding whatever the JSON held. This lets the delete and the
                            // vote-count lookup by contestKey find these rows.
                            p.setContestKey(contestKey);
                            p.setInternalUpdateTime(new Date());
                            participants.add(p);
                            d("Participant: %s", p.getTitle());
                        }
                        break;
                    case "next_page_key":
                        nextPageKey = reader.nextString();
                        d("Next key: %s", nextPageKey);
                        break;
                    default:
                        d("Skipping[%s]: ", name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endArray();
        } catch (Exception e) {
            // On a parse failure nothing read so far is saved; stored participants stay as they were.
            w(e, "Problem storing event details");
            return;
        }
        // Written only after a successful parse. If the response had no next_page_key, null is
        // stored here.
        BelsatroSettings.config().setListNextToken(contestKey, nextPageKey);

        BelsatroRealmHelper.transaction(realm -> {
                // Check for the config to determine if random sorting by running_number is defined
                BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);

                // If we have no next token, delete existing participants...
                if(CTextUtils.isEmpty(nextToken)){
                    // Only a first page, with a null or empty token, wipes the contest's stored
                    // participants. Later pages add to the list, so the rows from earlier pages
                    // stay.
                    realm.where(BelsatroParticipantData.class).equalTo("contestKey", contestKey).findAll().deleteAllFromRealm();
                }

                // Then fetch relevant vote count data
                if(contest != null){
                    d("contest with key of %s has null contest config", contest.getKey());
                }
                // Maps participant key to its stored VoteCountData for this contest, so each
                // participant is linked without a query per item. A participant with no stored row
                // gets a null link.
                Map<String, VoteCountData> vcmap = new HashMap<>();
                RealmResults<VoteCountData> vc = realm.where(VoteCountData.class).equalTo("contestKey", contestKey).findAll();
                for(VoteCountData v : vc){
                    vcmap.put(v.getKey(), v);
                }

                // Loop all participants retrieved in this request and insert the vote count inside the entity / match up against existing vote count data...
                // If the system is configured to support random sorting, add a random running number to the data...
                final boolean shouldAddRandomJumbleToParticipantRunningNumber = contest != null && contest.getContestConfig().isRandomized();
                Random random = new Random();
                for (BelsatroParticipantData participant : participants) {
                    if (shouldAddRandomJumbleToParticipantRunningNumber) {
                        // Only non-negative numbers are replaced, so a participant whose number is
                        // already negative keeps it.
                        if (participant.getRunningNumber() >= 0) {
                            long randomRunningNumber = random.nextInt();
                            // These steps force the value negative: a nextInt of 42 becomes -42, 0
                            // becomes -1, and -7 stays -7. Integer.MIN_VALUE is also left
                            // negative, so the result always fits the int cast.
                            if (randomRunningNumber == 0) { randomRunningNumber--; }
                            else if (randomRunningNumber > 0) { randomRunningNumber *= -1; }
                            d("randomRunningNumber: %d", randomRunningNumber);
                            participant.setRunningNumber((int) randomRunningNumber);
                        }
                    }
                    participant.setVoteCountData(vcmap.get(participant.getKey()));
                }

                // This is a bulk insert
                realm.copyToRealmOrUpdate(participants);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int httpStatus, Response responseStream) {

    }

    @Override
    public void internalOnError(int httpStatus, Response responseStream) {
        // A failed page clears the saved token for this contest, so paging does not carry on from
        // a stale key.
        BelsatroSettings.config().setListNextToken(contestKey, null);
    }

}
