/*
 * Fetches one ad record by its key over an unauthenticated GET and stores it in Realm.
 * setupRequest builds the URL from the api_get_ad string resource filled with the key. On success
 * a JsonReader arrives, which is parsed with Gson and upserted inside a synchronous transaction.
 */
package com.belsatro.sdk.service.web.request.ad;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchAdData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String adKey;

    public FetchAdData(@NonNull String adKey) {
        super(StringFormatter.concat("FetchAdData[", adKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.adKey = adKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResponse) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // The key is formatted into the api_get_ad resource string before makeServerXUrl turns it
        // into the full URL; no query parameters are sent.
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_ad, adKey))).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        // A null reader returns early, so nothing is written and any stored ad keeps its current
        // values.
        if(response == null) {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            AdData data = BelsatroRealm.getGsonParser().fromJson(response, AdData.class);
            if(data != null) {
                // copyToRealmOrUpdate replaces a stored ad with the same primary key, so a refetch
                // overwrites the old record instead of adding a second one.
                realm.copyToRealmOrUpdate(data);
            }
        }).runTransactionSync();
    }
}
