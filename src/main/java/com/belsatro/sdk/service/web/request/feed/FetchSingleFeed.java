/*
 * Fetches one feed by key with a GET and upserts the parsed result into Realm. The constructor
 * fixes the timestamp once, defaulting to the current minute from the time utility, and marks the
 * request as skippable while one is already ongoing and as not authenticated. setupRequest sends
 * thumb_only=true and the server-formatted timestamp. handleSuccessResult parses the JSON inside a
 * synchronous transaction so the parser can use the open realm, and errors are ignored.
 */
package com.belsatro.sdk.service.web.request.feed;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.stream.JsonReader;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleFeed extends BaseBelsatroRequest<JsonReader, Response> {

    private final String feedKey;
    private final Date timestamp;

    public FetchSingleFeed(String feedKey) {
        this(feedKey, null);
    }

    /**
     * FetchSingleFeed
     *
     * @param feedKey    String - feed key
     * @param timestamp: Date - request timestamp, the current minute when null
     */
    public FetchSingleFeed(String feedKey, Date timestamp) {
        super(StringFormatter.format("FetchSingleFeed[", feedKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.feedKey = feedKey;
        // The default is taken at construction, so a request built now but sent later still
        // carries the construction-time minute.
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("thumb_only", "true");
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        // This uses makeServerXUrl, whereas the page fetch builds its URL with makeApiUrl.
        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_feed, feedKey), params);
        builder.url(url).get();
    }

    @Override
    public void handleErrorResult(int code, Response result) {

    }

    @Override
    public void handleSuccessResult(int code, JsonReader result) {
        // A null reader means there was nothing to parse, so the store is left unchanged.
        if (result == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroFeedData feed = BelsatroFeedData.parseSingleFeed(realm, result);
            // A null parse result is dropped rather than written, so a bad payload never
            // overwrites a stored feed.
            if (feed != null) {
                realm.copyToRealmOrUpdate(feed);
            }
        }).runTransactionSync();
    }
}
