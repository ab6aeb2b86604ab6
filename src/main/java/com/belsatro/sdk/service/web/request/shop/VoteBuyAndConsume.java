/*
 * Posts a store purchase token together with a contest participant to the same buy-and-consume
 * endpoint that BuySingleItem uses, then records the votes on the device. The JSON body adds
 * participant_key to the token and app key. On success, deviceStarVoteChange receives the contest
 * key, participant key and vote count from the constructor. Unlike the other buy requests, it does
 * not set skip-if-ongoing and writes nothing to Realm.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class VoteBuyAndConsume extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final String packageKey;
    private final String contestKey;
    private final String participantKey;
    private final int voteCount;
    private final String purchaseToken;
    private final String appKey;

    public VoteBuyAndConsume(String shopKey, String packageKey, String contestKey, String participantKey, int voteCount, String purchaseToken, String appKey) {
        // The name contains the shop, package and participant keys, so votes for different
        // participants have different names.
        super(new StringBuilder("VoteBuyAndConsume[shop:")
                        .append(shopKey)
                        .append(" package:")
                        .append(packageKey)
                        .append(" participant:")
                        .append(participantKey).append("]").toString(),
                new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.voteCount = voteCount;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
        // setShouldSkipIfAlreadyOngoing is not called here, unlike the other buy requests.
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder httpRequest) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // The package key fills the same buy-and-consume template that BuySingleItem uses.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_buy_and_consume, packageKey), params);

        httpRequest.addHeader("Content-Type", "application/json");

        JSONObject payload = new JSONObject();
        try {
            payload.put("purchase_token", purchaseToken);
            // contestKey and voteCount are not sent; they are used only by the success handler.
            payload.put("participant_key", participantKey);
            payload.put("app_key", appKey);
            d("Payload:\n%s", payload.toString(2));
        } catch (JSONException e) {
            w(e, "Error making post JSON");
        }

        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        httpRequest.url(url).post(body);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        // The result is not read or checked for null, so the vote change uses the constructor's
        // count for any successful call, even one with an empty body.
        BelsatroVoteService.getInstance().deviceStarVoteChange(contestKey, participantKey, voteCount);
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult) {
        // A null error response is skipped; otherwise the text from getResponseString is passed to
        // w.
        if(errorResult != null) {
            w("errorResult: %s", BelsatroUtil.api().getResponseString(errorResult));
        }
    }
}
