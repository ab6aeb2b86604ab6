/*
 * Fetches one article by key with a timestamp query parameter and upserts it in Realm. The
 * constructor defaults a missing timestamp to getDateNowLastMinute. setupRequest builds the path
 * from the api_x_get_article resource, forces a trailing slash, and adds the formatted timestamp.
 * Unlike the sibling requests, this one does not call setAuthEnabled(false), so authentication
 * stays as the base class sets it.
 */
package com.belsatro.sdk.service.web.request.article;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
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

public class FetchSingleArticle extends BaseBelsatroRequest<JsonReader, Response> {

    private final String articleKey;
    private final Date timestamp;

    public FetchSingleArticle(@NonNull String articleKey) {
        this(articleKey, null);
    }

    public FetchSingleArticle(@NonNull String articleKey, @Nullable Date timestamp) {
        super(StringFormatter.concat("FetchSingleArticle[", articleKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.articleKey = articleKey;
        if(timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResponse) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        // This path comes from api_x_get_article, a different resource from the api_get_article
        // path that FetchSingleArticleJSON uses.
        String path = BelsatroSettings.getString(R.string.api_x_get_article, articleKey);
        // A slash is appended only when missing, so the path always ends in "/" and never gets a
        // doubled one.
        if(!path.endsWith("/")) {
            path += "/";
        }
        String url = BelsatroUtil.api().makeServerXUrl(path, queryParams);
        builder.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        if(response == null) {
            return;
        }

        // The article is parsed before the transaction opens, so the write transaction covers only
        // the store step and not the reading of the response.
        BelsatroArticleData article = BelsatroArticleData.read(response);

        BelsatroRealmHelper.transaction(realm -> {
            // The parsed article replaces any stored article with the same primary key.
            realm.copyToRealmOrUpdate(article);
        }).runTransactionSync();
    }
}
