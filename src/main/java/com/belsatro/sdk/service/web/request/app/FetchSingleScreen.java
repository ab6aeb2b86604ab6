/*
 * Fetches one screen's data by key over an unauthenticated GET, with a timestamp query parameter,
 * and upserts it in Realm. The timestamp is fixed in the constructor, defaulting to
 * getDateNowLastMinute when none is given, and setupRequest formats it with timeServerFormat.
 * Parsing runs inside the synchronous transaction because readScreenData receives the open Realm
 * along with the reader.
 */
package com.belsatro.sdk.service.web.request.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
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

public class FetchSingleScreen extends BaseBelsatroRequest<JsonReader, Response> {

    private final String screenKey;
    private final Date timestamp;

    public FetchSingleScreen(@NonNull String screenKey) {
        this(screenKey, null);
    }

    public FetchSingleScreen(@NonNull String screenKey, @Nullable Date timestamp) {
        super(StringFormatter.concat("FetchSingleScreen[", screenKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.screenKey = screenKey;
        // A null timestamp is replaced once at construction, so every URL built by this instance
        // carries the same value.
        if(timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResponse) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_screen, screenKey), queryParams)).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        if(response == null) {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            // readScreenData is handed the transaction's own Realm; when it yields null, nothing
            // is written.
            BelsatroScreenData data = BelsatroScreenData.readScreenData(realm, response);
            if(data != null) {
                // An existing screen with the same primary key is replaced by the newly parsed
                // one.
                realm.copyToRealmOrUpdate(data);
            }
        }).runTransactionSync();
    }
}
