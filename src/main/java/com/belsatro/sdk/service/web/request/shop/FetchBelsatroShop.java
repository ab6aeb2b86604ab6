/*
 * Fetches a shop definition by key with an unauthenticated GET and stores it in Realm. The
 * timestamp query parameter is either a cache date from the caller or, when none is given, the
 * value of getDateNowLastMinute; setupRequest formats it with timeServerFormat. On success, the
 * JSON is parsed inside a synchronous transaction and upserted with copyToRealmOrUpdate.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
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

public class FetchBelsatroShop extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final Date timestamp;

    public FetchBelsatroShop(String shopKey) {
        // Passing a null date makes the other constructor choose the default timestamp.
        this(shopKey, null);
    }

    public FetchBelsatroShop(String shopKey, Date cacheDate) {
        super(StringFormatter.concat("FetchBelsatroShop[", shopKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        // The timestamp is fixed when the request is constructed, not when it is sent, so a
        // request built earlier keeps its original value.
        if(cacheDate == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = cacheDate;
        }
        setShouldSkipIfAlreadyOngoing(true);
        // Authentication is off, unlike the purchase requests in this package.
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder httpRequest) {
        HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        // Create the request URL
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_shop, shopKey), params);

        // Set up a GET request
        httpRequest.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        if(result == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            // Here parsing runs inside the transaction lambda; a null parse result writes nothing.
            BelsatroShopData shop = (BelsatroShopData) BelsatroRealm.getGsonParser().fromJson(result, BelsatroShopData.class);
            if(shop != null) {
                realm.copyToRealmOrUpdate(shop);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult) {
    }
}
