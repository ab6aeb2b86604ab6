/*
 * Downloads a contest's vote totals and the vote and unique-voter counts for each participant,
 * then writes them to VoteCountData rows. handleSuccessResult first streams the JSON into the
 * instance maps and total fields. Only after the whole body has parsed does one synchronous Realm
 * transaction run. It loads the contest's existing rows, updates or creates one row per
 * participant key, and upserts a row keyed by the contest key itself, which holds the totals and
 * is linked to the stored contest.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchContestVoteCounts extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Contest-wide totals taken from the top-level count and unique_voter_count; both stay 0 when
     * the response omits them.
     */
    private long contestTotalVotes = 0;
    private long contestTotalvoterCount = 0;
    private final String contestKey;
    /**
     * Per-participant values keyed by participant key. The stored-row map below is filled inside
     * the transaction and ends up holding every participant row to upsert.
     */
    private final Map<String, Long> voteCountMap = new HashMap <>();
    private final Map<String, Long> uniqueVoterMap = new HashMap <>();
    private final Map<String, VoteCountData> voteCountDataMap = new HashMap <>();

    public FetchContestVoteCounts(String contestKey) {
        super(
                "FetchContestVoteCounts[" + contestKey + "]",
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler()
        );
        this.contestKey = contestKey;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        String url;

        HashMap<String,String> query = new HashMap<>();

        {
            String timeString = BelsatroUtil.time().timeServerFormat(BelsatroUtil.time().getDateNowLastMinute());
            query.put("timestamp", timeString);
            url = BelsatroUtil.api().makeApiUrl(
                    BelsatroSettings.getString(R.string.api_get_participant_vote_counts, contestKey),
                    query
            );
        }

        requestBuilder.url(url).get();
    }

    @Override
    public void handleErrorResult(int httpStatus, Response responseStream) {

    }

    @Override
    public void handleSuccessResult(int httpStatus, JsonReader reader) {
        // Manually handle the root level stream
        try {
            // Expected shape, for example participants: { p1: { count: 5, unique_voter_count: 3 }
            // }, count: 5, unique_voter_count: 3. Unknown fields at either level are skipped.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "participants":
                        reader.beginObject();
                        // Current map with key and count
                        while (reader.hasNext()) {
                            String participantKey = reader.nextName();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String fieldName = reader.nextName();
                                switch (fieldName) {
                                    case "count":
                                        // override existing values
                                        // A repeated participant key keeps the last value read.
                                        voteCountMap.put(participantKey, reader.nextLong());
                                        break;
                                    case "unique_voter_count":
                                        uniqueVoterMap.put(participantKey, reader.nextLong());
                                        break;
                                    default:
                                        reader.skipValue();
                                        break;
                                }
                            }
                            reader.endObject();
                        }
                        reader.endObject();
                        break;
                    case "unique_voter_count":
                        contestTotalvoterCount = reader.nextLong();
                        break;
                    case "count":
                        contestTotalVotes = reader.nextLong();
                        break;
                    default:
                        reader.skipValue();
                }
            }
        } catch (IOException e) {
            // On an IOException, nothing read so far is written; stored values stay as they were.
            QLog.w(e, TAG, "Error loading vote counts");
            return;
        }

        BelsatroRealmHelper.transaction(r -> {
            // Then fetch all existing vote count data
            RealmResults<VoteCountData> storedCounts = r.where(VoteCountData.class).equalTo("contestKey", contestKey).findAll();
            // Existing rows are reused, so a field the response lacks, such as a missing
            // unique_voter_count, keeps its stored value.
            for(VoteCountData vcd : storedCounts){
                voteCountDataMap.put(vcd.getKey(), vcd);
            }
            // Loop all participant data from inputs and copy to results store
            for(String key : voteCountMap.keySet()){
                VoteCountData vcd = voteCountDataMap.get(key);
                if(vcd == null){
                    // A new row takes the participant key as its key and records the contest key,
                    // so later queries by contestKey find it.
                    vcd = VoteCountData.create(key, contestKey);
                }
                Long count = voteCountMap.get(key);
                if(count != null) {
                    vcd.setTotalVoteCount(count);
                }
                Long uniqueVoterCount = uniqueVoterMap.get(key);
                if(uniqueVoterCount != null) {
                    vcd.setUniqueVoterCount(uniqueVoterCount);
                }
                vcd.setInternalUpdateTime(new Date());
                d("participant[%s] votes: %d", key, vcd.getTotalVoteCount());
                voteCountDataMap.put(key, vcd);
            }

            // Update the same data to the contest details
            VoteCountData vcd = voteCountDataMap.get(contestKey);
            if(vcd == null){
                vcd = VoteCountData.create(contestKey, contestKey);
            }
            vcd.setInternalUpdateTime(new Date());
            // The total is always overwritten, and becomes 0 when the response had no count. The
            // unique voter total is kept unless the response gives a positive one. With the
            // example above, both p1 and the contest row end with 5 votes and 3 unique voters.
            vcd.setTotalVoteCount(contestTotalVotes);
            if(contestTotalvoterCount > 0) {
                vcd.setUniqueVoterCount(contestTotalvoterCount);
            }
            // This row is not put back into voteCountDataMap, so it is written separately from the
            // bulk insert, and linked to the stored contest.
            vcd = r.copyToRealmOrUpdate(vcd);
            // The contest is linked to the managed copy returned above. FetchSingleContest also
            // looks up this row by the contest's key.
            BelsatroContestData contest = BelsatroContestData.getContest(r, contestKey);
            if(contest != null){
                contest.setVoteCountData(vcd);
            }

            // This is a bulk insert
            r.copyToRealmOrUpdate(voteCountDataMap.values());
        }).runTransactionSync();
    }
}
