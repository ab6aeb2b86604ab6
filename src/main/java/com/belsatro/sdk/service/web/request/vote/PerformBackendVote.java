/*
 * Submits a free vote for one contest participant as an authenticated JSON POST to the PSF vote
 * endpoint and streams back the server's answer. setupRequest builds the body from the
 * constructor's values plus the current user's details. handleSuccessResult and handleErrorResult
 * both pass the response reader to handleVoteResponse, which skips every top-level field except
 * "error". That error object is kept in errorJson, and onError converts it to an org.json object
 * and passes it to BelsatroVoteService with the participant key.
 */
package com.belsatro.sdk.service.web.request.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class PerformBackendVote extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String participantKey;
    private final String contestKey;
    private final int freeVoteChange;
    private final String veri;
    /**
     * Gson object captured from the "error" field of a response; it stays null when no response
     * was read or the response had no such field.
     */
    private JsonObject errorJson;

    public PerformBackendVote(String contestKey, String participantKey, int freeVoteChange, String veri) {
        super(String.format("PSF vote c[%s] p[%s] free[%d]",
                contestKey,
                participantKey,
                freeVoteChange), new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.freeVoteChange = freeVoteChange;
        this.veri = veri;
        setAuthEnabled(true);
        setShouldSkipIfAlreadyOngoing(false);
    }

    @Override
    public void onSuccess(int responseStatusCode, Response body) {

    }

    @Override
    public void onError(int responseStatusCode, Response body) {
        JSONObject errorJsonObj = null;
        if(errorJson != null) {
            try {
                // The Gson object is converted to org.json by serialising and reparsing it; if
                // reparsing fails, the service is notified with null instead.
                errorJsonObj = new JSONObject(errorJson.toString());
            } catch (JSONException ignored) {}
        }
        BelsatroVoteService.getInstance().notifyVoteFail(participantKey, errorJsonObj);
    }

    @Override
    public void setupRequest(final Request.Builder builder) {
        final JSONObject vote = new JSONObject();

        try {
            vote.put("contest_key", contestKey);
            vote.put("participant_key", participantKey);
            vote.put("user_key", BelsatroSettings.user().getMyUserKey());
            vote.put("is_anonymous", BelsatroSettings.user().isAnonymous());
            vote.put("platform", "android");
            vote.put("veri", veri);
            vote.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));
            vote.put("vote_type", "free");
            vote.put("free_votes", freeVoteChange);

            d("PSF Vote JSON: %s", vote.toString(2));
        } catch (JSONException e) {
            w(e, "Error writing PSF Vote JSON");
        }

        // Remove Accept-Encoding from the headers.
        builder.removeHeader("Accept-Encoding");

        builder.post(RequestBody.create(vote.toString(), OkCommand.MEDIA_TYPE_JSON));
        builder.url(BelsatroUtil.api().makePSFUrl(BelsatroSettings.getString(R.string.psf_vote)));
    }

    @Override
    public void handleErrorResult(int responseStatusCode, JsonReader reader) {
        handleVoteResponse(reader);
    }

    @Override
    public void handleSuccessResult(int responseStatusCode, JsonReader reader) {

        // Are there still votes pending on this same participant?
        if(!BelsatroVoteService.getInstance().hasPendingVotes(participantKey, true)) {
            // A success response is parsed only when the vote service reports no other pending
            // votes for this participant; otherwise the reader is left unread.
            handleVoteResponse(reader);
        }
    }

    private void handleVoteResponse(JsonReader streamReader) {

        if (streamReader == null) {
            return;
        }

        // Lenient mode lets the reader accept JSON that strict parsing would reject, instead of
        // throwing.
        streamReader.setLenient(true);

        // Parsing runs inside a synchronous Realm transaction; the lambda writes nothing to the
        // realm and returns null.
        BelsatroRealmHelper.transaction(r -> {
            try {
                streamReader.beginObject();

                while (streamReader.hasNext()) {

                    final String name = streamReader.nextName();

                    d("reader.nextName[%s]", name);

                    switch (name) {
                        case "my_star_count":
                            // My star count is skipped like any other field.
                        default:
                            d("Skipping[%s]: ", name);
                            streamReader.skipValue();
                            break;
                        // Although it follows default, this label still matches, because a switch
                        // picks the case by value, not by position.
                        case "error":
                            errorJson = BelsatroUtil.api().readJsonObject(streamReader);
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading, including a body that is not a JSON object, ends
                // parsing here and keeps whatever errorJson was already set.
                w(e, "Problem storing event details");
            }
            return null;
        }).runTransactionSync();
    }
}
