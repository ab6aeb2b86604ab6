/*
 * Fetches one contest by key and stores it locally. setupRequest sends a GET with a timestamp
 * query. handleSuccessResult parses the whole body as a BelsatroContestData inside one synchronous
 * Realm transaction. It then links the VoteCountData row that shares the contest's key, which is
 * the totals row FetchContestVoteCounts writes, and upserts the contest.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchSingleContest extends BaseBelsatroRequest<JsonReader, Response> {

    private final String contestKey;
    private final Date timestamp;

    public FetchSingleContest(String contestKey) {
        this(contestKey, null);
    }

    /**
     * Fetch a single contest config and content
     * @param contestKey Contest key to get
     * @param timestamp Timestamp sent with the request, if null will default to {@code BelsatroUtil.time().getDateNowLastMinute()}
     */
    public FetchSingleContest(String contestKey, Date timestamp) {
        super(
                "FetchSingleContest[" + contestKey + "]",
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler()
        );
        this.contestKey = contestKey;
        if(timestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        }else{
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int httpStatus, Response responseStream) {

    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        final String url;
        {
            HashMap<String, String> query = new HashMap<>();
            String timeString = BelsatroUtil.time().timeServerFormat(timestamp);
            query.put("timestamp", timeString);
            url = BelsatroUtil.api().makeServerXUrl(
                    BelsatroSettings.getString(R.string.api_basic_get_single_contest, contestKey),
                    query
            );
        }
        requestBuilder.url(url).get();
    }

    @Override
    public void handleSuccessResult(int httpStatus, JsonReader reader) {
        // A null reader returns before any transaction is opened, so nothing is stored.
        if(reader == null){
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroContestData cc = (BelsatroContestData) BelsatroRealm.getGsonParser().fromJson(reader, BelsatroContestData.class);
            if(cc != null){
                // The lookup uses the key from the parsed body, not the contestKey this request
                // was built with.
                VoteCountData vcd = realm.where(VoteCountData.class).equalTo("key", cc.getKey()).findFirst();
                // When no totals row exists yet, setVoteCountData is not called, so the stored
                // link is whatever the parsed object carries.
                if(vcd != null){
                    vcd = realm.copyToRealmOrUpdate(vcd);
                    cc.setVoteCountData(vcd);
                }
                realm.copyToRealmOrUpdate(cc);
            }
        }).runTransactionSync();
    }
}
