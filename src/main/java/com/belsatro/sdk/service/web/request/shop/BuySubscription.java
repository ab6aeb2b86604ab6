/*
 * Sends a store purchase token for a subscription package in an authenticated POST, then stores
 * the returned purchase record. setupRequest fills the subscription path template with the package
 * key, adds the user key as a query parameter, and sends the token and app key as JSON.
 * handleSuccessResult parses the reply outside a synchronous Realm transaction and upserts it
 * inside one; afterwards it dispatches event 50 for a 2xx status. An error response, when present,
 * has its body text passed to w.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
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

public class BuySubscription extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final String packageKey;
    private final String purchaseToken;
    private final String appKey;

    public BuySubscription(String shopKey, String packageKey, String purchaseToken, String appKey) {
        // The shop and package keys in the name tell requests for different subscriptions apart.
        super("BuySubscription[shop:" + shopKey + " package:" + packageKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder httpRequest) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // This URL uses the subscription path resource rather than the buy-and-consume one, with
        // the package key as its argument.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_buy_subscription, packageKey), params);

        httpRequest.addHeader("Content-Type", "application/json");

        JSONObject payload = new JSONObject();
        // A JSONException leaves the payload partly filled, and it is still posted below.
        try {
            payload.put("purchase_token", purchaseToken);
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
        if(result == null) {
            return;
        }

        // If the reader holds a JSON null, Gson yields null, and the transaction then writes
        // nothing.
        BelsatroPurchaseData purchaseData = (BelsatroPurchaseData) BelsatroRealm.getGsonParser().fromJson(result, BelsatroPurchaseData.class);
        BelsatroRealmHelper.transaction(realm -> {
            if(purchaseData != null) {
                realm.copyToRealmOrUpdate(purchaseData);
            }
        }).onAfterTransaction(success -> {
            // Only statuses from 200 to 299 dispatch the event, whatever the transaction's success
            // flag says.
            if (statusCode >= 200 && statusCode < 300) {
                // Notify about the subscription purchase
                BelsatroEventService.getInstance().dispatchEvent(50);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult) {
        // A null error response is skipped; otherwise the text from getResponseString is passed to
        // w together with the format string.
        if(errorResult != null) {
            w("errorResult: %s", BelsatroUtil.api().getResponseString(errorResult));
        }
    }
}
