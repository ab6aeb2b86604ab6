/*
 * Fetches one image's metadata with an unauthenticated GET and stores it in the local database.
 * The JSON response is read as a stream and parsed with the shared Gson parser inside a
 * synchronous transaction. It is then inserted, or, if a record with the same primary key exists,
 * updated. Error responses are not handled.
 */
package com.belsatro.sdk.service.web.request.image;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchImageData extends BaseBelsatroRequest<JsonReader, Response>
{
    private final String imageID;

    public FetchImageData(final String imageID)
    {
        super("fetchImageData["+ imageID +"]data", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.imageID = imageID;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder)
    {
        // Unlike the other image requests, the URL is built with makeServerXUrl, no parameter map
        // and no user key.
        requestBuilder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_single_image_data, imageID))).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result)
    {
        // A null reader means there is no body to parse, so nothing is written.
        if(result == null)
        {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            // Parsing runs inside the transaction lambda; a null parse result writes nothing.
            final BelsatroImageData imageData = BelsatroRealm.getGsonParser().fromJson(result, BelsatroImageData.class);
            if(imageData != null)
            {
                d("Image Data read[%s]", imageData.getImageKey());
                // copyToRealmOrUpdate replaces an existing record with the same primary key, so
                // repeated fetches refresh that record instead of adding another.
                realm.copyToRealmOrUpdate(imageData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult)
    {
    }
}
