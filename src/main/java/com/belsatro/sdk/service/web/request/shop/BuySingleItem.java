/*
 * Reports a store purchase token for one package to the API in an authenticated POST, then stores
 * the purchase record that comes back. The constructor fixes the package, token and app key.
 * setupRequest builds a package-specific URL and a JSON body. handleSuccessResult parses the
 * response into a BelsatroPurchaseData and upserts it in a synchronous Realm transaction. After
 * that transaction, it dispatches event 50 if the status is 2xx.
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

public class BuySingleItem extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final String packageKey;
    private final String purchaseToken;
    private final String appKey;

    public BuySingleItem(String shopKey, String packageKey, String purchaseToken, String appKey) {
        // The request name contains the shop and package keys, so requests for different packages
        // have different names.
        super("BuySingleItem[shop:" + shopKey + " package:" + packageKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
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
        // The package key fills the path template from the string resource, and the current user's
        // key is sent as the u query parameter.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_buy_and_consume, packageKey), params);

        httpRequest.addHeader("Content-Type", "application/json");

        JSONObject payload = new JSONObject();
        // If a put throws, the catch only hands the exception to w, and the body is still sent
        // with whatever keys were added before the failure; toString(2) indents the logged copy by
        // two spaces.
        try {
            payload.put("purchase_token", purchaseToken);
            payload.put("app_key", appKey);
            d("Payload:\n%s", payload.toString(2));
        } catch (JSONException e) {
            w(e, "Error making post JSON");
        }

        // The body uses the compact toString(), not the indented form passed to d.
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        httpRequest.url(url).post(body);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        // A null reader means there is nothing to parse, so nothing is stored and no event is
        // dispatched.
        if(result == null) {
            return;
        }

        // Parsing runs before and outside the transaction; if Gson returns null, for example for a
        // JSON null body, the transaction writes nothing.
        BelsatroPurchaseData purchaseData = (BelsatroPurchaseData) BelsatroRealm.getGsonParser().fromJson(result, BelsatroPurchaseData.class);
        BelsatroRealmHelper.transaction(realm -> {
            if(purchaseData != null) {
                realm.copyToRealmOrUpdate(purchaseData);
            }
        }).onAfterTransaction(success -> {
            // The event depends only on the HTTP status: a 2xx status such as 201 dispatches it,
            // and the transaction's success flag is not consulted.
            if (statusCode >= 200 && statusCode < 300) {
                // Notify about the item purchase
                BelsatroEventService.getInstance().dispatchEvent(50);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult) {
    }
}
