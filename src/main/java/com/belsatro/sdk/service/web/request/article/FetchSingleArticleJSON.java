/*
 * Fetches one article by key as a raw Gson JsonObject without storing anything. The parsed object
 * is kept on the instance for the caller to read through getJsonResponse once the request has
 * completed. The request is an unauthenticated GET built from the api_get_article resource, with
 * no query parameters.
 */
package com.belsatro.sdk.service.web.request.article;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchSingleArticleJSON extends BaseBelsatroRequest<JsonReader, Response> {

    private final String articleKey;
    /**
     * Stays null until handleSuccessResult runs. It is overwritten on each success and never
     * cleared.
     */
    private JsonObject jsonResponse;

    public FetchSingleArticleJSON(@NonNull String articleKey) {
        super(StringFormatter.concat("FetchSingleArticle[", articleKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.articleKey = articleKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResponse) {

    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_article, articleKey))).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        // readJsonObject reads the whole response into a JsonObject, which replaces any earlier
        // result held by this instance.
        jsonResponse = BelsatroUtil.api().readJsonObject(response);
    }
}
