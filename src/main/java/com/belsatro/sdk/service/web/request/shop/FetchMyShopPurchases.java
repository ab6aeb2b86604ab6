/*
 * Fetches one page of the current user's purchases and stores them; as a NextPageRequest it lets a
 * caller chain pages. The constructor's key is sent as the next query parameter, and it is left
 * out when null. handleSuccessResult streams the response object, collects the elements of the
 * purchases array and records next_page_key. getNextPageKey returns that key, and
 * createNextPageRequest passes it into a new instance. All collected purchases are written in one
 * synchronous transaction after reading ends.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.NextPageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchMyShopPurchases extends BaseBelsatroRequest<JsonReader, Response> implements NextPageRequest {

    /**
     * nextToken is the key this request was built with; nextPageKey is the key returned by the
     * server, and it stays null until a response sets it.
     */
    private final String nextToken;
    private String nextPageKey;

    public FetchMyShopPurchases(String nextPageKey) {
        super("FetchMyShopPurchases", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        nextToken = nextPageKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder httpRequest) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // A null token builds the URL with no next parameter.
        if(nextToken != null) {
            params.put("next", nextToken);
        }
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_my_shop_purchases), params);
        httpRequest.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        if(result == null) {
            return;
        }

        final List<BelsatroPurchaseData> purchases = new ArrayList<>();
        final Gson gson = BelsatroRealm.getGsonParser();
		// Any exception while reading is caught and passed to w, and the purchases parsed before
		// it still reach the transaction below.
		try {
			result.beginObject();

			while (result.hasNext()) {
				String name = result.nextName();
				switch (name) {
					case "purchases":
						result.beginArray();
						while (result.hasNext()) {
							// Each element is parsed with the shared Gson from BelsatroRealm; a
							// null element is still added to the list, and only the d call is
							// skipped for it.
							BelsatroPurchaseData myPurchase = (BelsatroPurchaseData) gson.fromJson(result, BelsatroPurchaseData.class);
                            if(myPurchase != null) {
                                d("myPurchase: %s", myPurchase.getPackageKey());
                            }
							purchases.add(myPurchase);
						}
						break;
					case "next_page_key":
						// If the response has no next_page_key field, nextPageKey stays null.
						nextPageKey = result.nextString();
						d("Next key: %s", nextPageKey);
						break;
					default:
					    d("Skipping[%s]: ", name);
					    // skipValue consumes a whole nested value, so the loop stays aligned on
					    // the next field name.
					    result.skipValue();
				}
			}

			result.endArray();
		} catch (Exception e) {
			w(e, "Problem storing event details");
		}

        // This single transaction upserts the whole list, and it runs even when the list is empty.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(purchases);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult) {
    }

    @Override
    public BaseBelsatroRequest<?, ?> createNextPageRequest(String nextKey) {
        // Each page is a new request that carries the key from the previous response.
        return new FetchMyShopPurchases(nextKey);
    }

    @Override
    public String getNextPageKey() {
        return nextPageKey;
    }
}
