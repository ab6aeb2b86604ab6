/*
 * Asks the API to restore a subscription from a store purchase token and stores the returned
 * purchase record. setupRequest posts a JSON body with the token, the app key read from
 * BelsatroSDK, and the shop key when one is given. handleSuccessResult parses the result and
 * upserts it inside one synchronous Realm transaction. Unlike the buy requests, it dispatches no
 * event.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class RestoreSubscription extends BaseBelsatroRequest<JsonReader, Response> {

    private final String purchaseToken;
    private final String shopKey;
    private final String shopPackageKey;

    public RestoreSubscription(String purchaseToken, String shopKey, String shopPackageKey) {
        // The name is a fixed string, so instances are not told apart by name, whatever token they
        // carry.
        super("RestoreSubscription[]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.purchaseToken = purchaseToken;
        this.shopKey = shopKey;
        this.shopPackageKey = shopPackageKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder httpRequest) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // The path resource takes no argument here, so no package key goes into the URL.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_restore_subscription), params);

        httpRequest.addHeader("Content-Type", "application/json");

        JSONObject payload = new JSONObject();
        try {
            payload.put("purchase_token", purchaseToken);
            // Unlike the buy requests, the app key is not passed in. It is read from BelsatroSDK
            // when the payload is built.
            payload.put("app_key", BelsatroSDK.getAppKey());
            // The shop_key field is sent only when CTextUtils.isEmpty returns false for the shop
            // key.
            if(!CTextUtils.isEmpty(shopKey)) {
                payload.put("shop_key", shopKey);
            }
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
        BelsatroRealmHelper.transaction(realm -> {
            // Parsing happens inside the transaction; a null parse result writes nothing.
            BelsatroPurchaseData purchaseData = (BelsatroPurchaseData) BelsatroRealm.getGsonParser().fromJson(result, BelsatroPurchaseData.class);
            if(purchaseData != null) {
                realm.copyToRealmOrUpdate(purchaseData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult) {
    }
}
