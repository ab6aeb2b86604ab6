/*
 * Fetches one participant by key and upserts it into the local Realm with its vote counts
 * attached. setupRequest sends a GET with a timestamp query. handleSuccessResult parses the body,
 * then looks up the VoteCountData row for the requested key inside a synchronous transaction and
 * links it before storing the participant.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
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

public class FetchSingleParticipant extends BaseBelsatroRequest<JsonReader, Response> {

    private final String participantKey;
    private final Date timestamp;

    public FetchSingleParticipant(String participantKey, Date timestamp) {
        super(
                "FetchSingleParticipant[" + participantKey + "]",
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler()
        );
        this.participantKey = participantKey;
        // A null timestamp falls back to BelsatroUtil.time().getDateNowLastMinute().
        if(timestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        }else{
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        final String url;
        {
            HashMap<String, String> query = new HashMap<>();
            String timeString = BelsatroUtil.time().timeServerFormat(timestamp);
            query.put("timestamp", timeString);
            url = BelsatroUtil.api().makeServerXUrl(
                    BelsatroSettings.getString(R.string.api_get_single_participant, participantKey),
                    query
            );
        }
        requestBuilder.url(url).get();
    }

    @Override
    public void handleErrorResult(int httpStatus, Response responseStream) {
        // Failures are only logged, and any stored participant is left unchanged.
        e("Fetch of participant %s failed!", participantKey);
    }

    @Override
    public void handleSuccessResult(int httpStatus, JsonReader reader) {
        if(reader == null){
            return;
        }
        // Parsing runs outside the transaction, so a null reader or a null parse result returns
        // before any Realm write.
        BelsatroParticipantData participantData = (BelsatroParticipantData) BelsatroRealm.getGsonParser().fromJson(reader, BelsatroParticipantData.class);
        if(participantData == null){
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            // The lookup uses the requested key, not the key from the body. When no row exists,
            // the link is set to null, which replaces any link the parsed object carried.
            VoteCountData voteCountData = realm.where(VoteCountData.class).equalTo("key", participantKey).findFirst();
            participantData.setVoteCountData(voteCountData);
            realm.copyToRealmOrUpdate(participantData);
            d("Participant text is " + participantData.getTitle());
            d("Participant running_number is " + participantData.getRunningNumber());
        }).runTransactionSync();
    }


}
