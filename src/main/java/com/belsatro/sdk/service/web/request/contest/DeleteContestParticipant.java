/*
 * Removes the current user's participation in a contest by sending an HTTP DELETE to the
 * participant's API path. When the server answers with success, it also deletes the matching
 * BelsatroParticipantData row from the local Realm, so stored lists no longer include it.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteContestParticipant extends BaseBelsatroRequest<Response, Response> {

    private final String participantKey;


    public DeleteContestParticipant(String participantKey) {
        super("remove MyParticipation[" + participantKey + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.participantKey = participantKey;
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        requestBuilder.url(BelsatroUtil.api().makeApiUrl(
            BelsatroSettings.getString(R.string.api_delete_contest_participant, participantKey)
        ));
        // DELETE request
        requestBuilder.delete();
    }

    @Override
    public void handleSuccessResult(int httpStatus, Response responseStream) {
        // The transaction runs synchronously, so the local row is gone before this handler
        // returns. A row that was never fetched, or was already deleted, is skipped without error.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroParticipantData participant = realm.where(BelsatroParticipantData.class).equalTo("key", participantKey).findFirst();
            if(participant != null){
                participant.deleteFromRealm();
            }
        }).runTransactionSync();
    }

    /**
     * On failure nothing local changes, so the participant stays stored.
     */
    @Override
    public void handleErrorResult(int httpStatus, Response responseStream) {

    }
}
