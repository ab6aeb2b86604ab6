package com.belsatro.sdk.service.web.request.image;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import r6.A_2;
import r6.C_2;
import r6.x_2;

/**
 * Sends a new title and/or text for an existing image as a multipart form.
 */
public class UpdateImage extends BaseBelsatroRequest<C_2, C_2>
{
    private final String imageTitle;
    private final String imageText;
    private final String imageID;

    public UpdateImage(final String imageID, final String title, final String text)
    {
        super("UpdateImage[" + imageID + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.imageID = imageID;
        this.imageText = text;
        this.imageTitle = title;
    }

    @Override
    public void setupRequest(A_2.a_2 requestBuilder)
    {
        final x_2.a_2 multipartBuilder = new x_2.a_2();
        multipartBuilder.e(x_2.k);

        // Only non-empty fields are sent, so a null or empty title leaves that field out of the
        // form. If both are empty, the form carries no fields.
        if(!CTextUtils.isEmpty(imageTitle))
        {
            d("Title: %s", imageTitle);
            multipartBuilder.a("image_title",imageTitle);
        }

        if(!CTextUtils.isEmpty(imageText))
        {
            d("Text: %s", imageText);
            multipartBuilder.a("image_text",imageText);
        }

        requestBuilder.l(multipartBuilder.d());
        requestBuilder.o(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_image, imageID)));
    }

    @Override
    public void handleSuccessResult(int statusCode, C_2 result)
    {
        // Nothing is written when the image is not stored locally.
        BelsatroRealmHelper.transaction(realm -> {
            final BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageID);
            if(imageData != null)
            {
                realm.copyToRealmOrUpdate(imageData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, C_2 errorResult)
    {
    }
}
