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

import r6.A_2;
import r6.C_2;

import w5.a_2;

/**
 * Fetches the data for one image and stores it locally. Duplicate fetches for the same ID may be
 * skipped while one is ongoing.
 */
public class FetchImageData extends BaseBelsatroRequest<a_2, C_2>
{
    private final String imageID;

    public FetchImageData(final String imageID)
    {
        super("fetchImageData["+ imageID +"]data", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.imageID = imageID;
        setShouldSkipIfAlreadyOngoing(true);
        // The image data is fetched without authentication.
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(A_2.a_2 requestBuilder)
    {
        requestBuilder.o(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_single_image_data, imageID))).f();
    }

    @Override
    public void handleSuccessResult(int statusCode, a_2 result)
    {
        // Return before opening a transaction when there is nothing to parse.
        if(result == null)
        {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            // Parsing happens inside the transaction, so a null parse result writes nothing.
            final BelsatroImageData imageData = BelsatroRealm.getGsonParser().m(result, BelsatroImageData.class);
            if(imageData != null)
            {
                d("Image Data read[%s]", imageData.getImageKey());
                // Inserts the image, or overwrites the stored one with the same key.
                realm.copyToRealmOrUpdate(imageData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, C_2 errorResult)
    {
    }
}
