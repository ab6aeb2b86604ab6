/*
 * Enters an image into a contest by posting a multipart form to the participate endpoint. A
 * successful response is parsed as the new participant entry and stored in the local Realm.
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

import org.json.JSONArray;

import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;

import com.google.gson.stream.JsonReader;

public class ParticipateContest extends BaseBelsatroRequest<JsonReader, Response> {

    private final String contestID;
    private final String imageID;

    public ParticipateContest(String contestID, String imageID) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestID = contestID;
        this.imageID = imageID;
    }

    @Override
    public void handleErrorResult(int httpStatus, Response responseStream) {

    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {

        MultipartBody.Builder bd = new MultipartBody.Builder();
        bd.setType(MultipartBody.FORM);
        // Both ids are sent only when an image id is given. With a null image id the form carries
        // only tags, and contest_id is omitted as well.
        if (imageID != null) {
            bd.addFormDataPart("image_id", imageID)
                .addFormDataPart("contest_id", contestID);
        }
        // tags is always an empty JSON array, serialised as [].
        bd.addFormDataPart("tags", new JSONArray().toString());

        // The body is set before the URL; Request.Builder only needs both to be present before
        // build, so this order does not matter.
        requestBuilder.post(bd.build());
        requestBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_gig_participate)));
    }

    @Override
    public void handleSuccessResult(int httpStatus, JsonReader reader) {
        if(reader == null){
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            // The new entry is stored as a fetched participant is, linked to its contest and
            // vote counts, so the contest's next read lists it.
            BelsatroParticipantData participant = (BelsatroParticipantData) BelsatroRealm.getGsonParser().fromJson(reader, BelsatroParticipantData.class);
            if(participant != null){
                // The contest key comes from the id this request was created with, not from the
                // response.
                participant.setContestKey(contestID);
                participant.setInternalUpdateTime(new Date());
                // Links any existing VoteCountData row whose key matches the new participant; the
                // link is null when none has been fetched yet.
                participant.setVoteCountData(realm.where(VoteCountData.class).equalTo("key", participant.getKey()).findFirst());
                realm.copyToRealmOrUpdate(participant);
            }
        }).runTransactionSync();
    }

}
