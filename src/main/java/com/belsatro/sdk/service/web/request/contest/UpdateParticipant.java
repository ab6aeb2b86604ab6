/*
 * Sends a participant's title and story to the server as a multipart form POST and stores the
 * participant object the server returns. setupRequest builds the form and the URL from
 * participantKey. handleSuccessResult receives the response body as a JsonReader, then parses and
 * upserts it inside a synchronous Realm transaction, re-linking the locally stored vote count.
 * Error responses are ignored, so a failed update leaves local data as it was.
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

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class UpdateParticipant extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Fills the placeholder of the endpoint string and also selects the VoteCountData row to
     * re-link after the update.
     */
    private final String participantKey;

    private final String imageTitle;
    private final String imageText;

    public UpdateParticipant(String participantKey, String imageTitle, String imageText) {
        super("UpdateParticipant[" + participantKey + "]",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.participantKey = participantKey;
        this.imageTitle = imageTitle;
        this.imageText = imageText;
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {
        final MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);

        if (true) d("Title: %s", BelsatroUtil.text().optString(imageTitle));
        // The server receives imageTitle under the form field title and imageText under the field
        // story.
        formBuilder.addFormDataPart("title", BelsatroUtil.text().optString(imageTitle));
        if (true) d("Text: %s", BelsatroUtil.text().optString(imageText));
        formBuilder.addFormDataPart("story", BelsatroUtil.text().optString(imageText));

        request_builder.post(formBuilder.build());
        final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_participant, participantKey));
        request_builder.url(url);
    }

    @Override
    public void handleErrorResult(int response_code, Response response) {
    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {
        if (result == null) return;
        BelsatroRealmHelper.transaction(realm -> {

            // Parsing runs inside the transaction, so a null parse result just ends the
            // transaction with nothing written.
            BelsatroParticipantData newParticipant = BelsatroRealm.getGsonParser().fromJson(result,
                                                                                                              BelsatroParticipantData.class);
            if (newParticipant == null) {
                return;
            }

            VoteCountData newVoteCount = realm.where(VoteCountData.class).equalTo("key", participantKey).findFirst();
            // copyToRealmOrUpdate writes every field of the parsed object, so the vote count
            // already stored under the same key is attached here to keep that link; when no such
            // row exists the link is set to null.
            newParticipant.setVoteCountData(newVoteCount);
            realm.copyToRealmOrUpdate(newParticipant);

        }).runTransactionSync();
    }
}
