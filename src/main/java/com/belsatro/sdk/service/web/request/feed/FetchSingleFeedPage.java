/*
 * Fetches one page of a feed and upserts the parsed page into Realm. An optional next-page cursor
 * selects a later page, and without one the first page is requested. As with the single-feed
 * fetch, the timestamp is fixed at construction (the current minute when null), duplicate ongoing
 * requests may be skipped, and no authentication is used. Parsing happens inside a synchronous
 * transaction, and error responses are ignored.
 */
package com.belsatro.sdk.service.web.request.feed;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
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

public class FetchSingleFeedPage extends BaseBelsatroRequest<JsonReader, Response> {

    private final String feedKey;
    private final String nextPage;
    private final Date timestamp;

    public FetchSingleFeedPage(String feedKey, Date timestamp) {
        // This form has no cursor, so it always asks for the first page.
        this(feedKey, null, timestamp);
    }

    /**
     * FetchSingleFeedPage
     *
     * @param feedKey    String - feed key
     * @param nextPage:  String - feed next page, not sent when null
     * @param timestamp: Date - request timestamp, the current minute when null
     */
    public FetchSingleFeedPage(String feedKey, String nextPage, Date timestamp) {
        super(StringFormatter.format("FetchSingleFeedPage[", feedKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.feedKey = feedKey;
        // The default is resolved here, once, rather than when the request is sent.
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        this.nextPage = nextPage;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("thumb_only", "true");
        // The "next" parameter is only sent when a cursor is known, so a null cursor yields a
        // first-page request.
        if (nextPage != null) {
            params.put("next", nextPage);
        }
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        // Unlike FetchSingleFeed, the page URL is built with makeApiUrl.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_feed_page, feedKey), params);
        builder.url(url).get();
    }

    @Override
    public void handleErrorResult(int code, Response result) {

    }

    @Override
    public void handleSuccessResult(int code, JsonReader result) {
        // A null reader stores nothing.
        if (result == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroFeedPageData page = BelsatroFeedPageData.parseSinglePage(realm, result);
            // A page the parser could not build is skipped, leaving any stored page as it was.
            if (page != null) {
                realm.copyToRealmOrUpdate(page);
            }
        }).runTransactionSync();
    }

}
