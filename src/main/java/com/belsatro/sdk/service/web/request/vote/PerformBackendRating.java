/*
 * Submits a rating vote for one contest participant as an authenticated JSON POST to the PSF vote
 * endpoint. setupRequest builds the body from the constructor's fields plus the current user's
 * key, anonymity flag and a client timestamp. It then chooses between a single rating and a
 * per-sub-rating breakdown. Responses are not parsed; the only follow-up is onError telling
 * BelsatroVoteService that the vote for this participant failed.
 */
package com.belsatro.sdk.service.web.request.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class PerformBackendRating extends BaseBelsatroRequest<JsonReader, JsonReader> {
    private final String participantKey;
    /**
     * Filled by copying the constructor argument into a map owned by this request. A null argument
     * leaves it empty, and later changes to the caller's map do not reach the body.
     */
    private final Map<String,Integer> subRatingMap = new HashMap<>();
    private final Integer singleRating;
    private final String contestKey;
    private final String veri;

    public PerformBackendRating(
            String contestKey,
            String participantKey,
            Integer singleRating,
            Map<String,Integer> subRatingMap,
            String veri
    ) {
        super("rating[" + participantKey + "]", new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.participantKey = participantKey;

        if(subRatingMap != null) {
            this.subRatingMap.putAll(subRatingMap);
        }

        this.singleRating = singleRating;
        this.contestKey = contestKey;
        this.veri = veri;
        setAuthEnabled(true);
        setShouldSkipIfAlreadyOngoing(false);
    }

    @Override
    public void setupRequest(final Request.Builder builder) {
        final JSONObject vote = new JSONObject();
        final String psfEndpoint = BelsatroSettings.getString(R.string.psf_vote);
        final String psfUrl = BelsatroUtil.api().makePSFUrl(psfEndpoint);

        try {
            vote.put("contest_key", contestKey);
            vote.put("participant_key", participantKey);
            vote.put("user_key", BelsatroSettings.user().getMyUserKey());
            vote.put("is_anonymous", BelsatroSettings.user().isAnonymous());
            vote.put("platform", "android");
            vote.put("veri", veri);
            vote.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));

            // The type depends on whether the map has entries at all, not on how many have values:
            // a map whose values are all null is still sent as "sub_rating", with an empty array
            // and free_votes 0.
            if(subRatingMap.isEmpty()) {
                vote.put("vote_type", "rating");
            } else {
                vote.put("vote_type", "sub_rating");
            }
        } catch (JSONException e) {
            w(e, "Error writing PSF Vote JSON");
        }

        // free_votes carries the sum of the sub-rating values, or the single rating when there are
        // no sub-ratings. For example, {a=3, b=null, c=2} yields two array entries and free_votes
        // 5, while an empty map with a null singleRating yields 0.
        int totalVotes = 0;
        if(!subRatingMap.isEmpty()) {
            try {
                final JSONArray subRatingVotes = new JSONArray();
                // HashMap iteration order is unspecified, so the order of entries in the
                // sub_rating array is not fixed.
                for (String key : subRatingMap.keySet()) {
                    final Integer value = subRatingMap.get(key);

                    if(value != null) {
                        final JSONObject subRatingVote = new JSONObject();
                        subRatingVote.put("sub_rating_id", key);
                        subRatingVote.put("value", value);
                        subRatingVotes.put(subRatingVote);

                        totalVotes = totalVotes + value;
                    }
                }
                vote.put("sub_rating", subRatingVotes);
            } catch (JSONException e) {
                w(e, "Error making sub rating JSON");
            }
        } else {
            if(singleRating != null) {
                totalVotes = singleRating;
            }
        }

        try {
            vote.put("free_votes",totalVotes);
            d("POSTing ratings: %s", vote.toString(2));
        } catch (JSONException e) {
            w(e, "Error writing total votes JSON");
        }

        // Remove Accept-Encoding from the headers.
        builder.removeHeader("Accept-Encoding");

        builder.post(RequestBody.create(vote.toString(), OkCommand.MEDIA_TYPE_JSON));
        builder.url(psfUrl);
    }

    @Override
    public void onSuccess(int responseStatusCode, Response body) {

    }

    @Override
    public void onError(int responseStatusCode, Response body) {
        // No error payload is read for ratings, so the failure is reported with null details.
        BelsatroVoteService.getInstance().notifyVoteFail(participantKey, null);
    }

    @Override
    public void handleSuccessResult(int responseStatusCode, JsonReader response) {

    }

    @Override
    public void handleErrorResult(int responseStatusCode, JsonReader response) {

    }
}
