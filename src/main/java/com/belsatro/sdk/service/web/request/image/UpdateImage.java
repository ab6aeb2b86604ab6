/*
 * Sends a new title and/or description for an image as a multipart form POST and, once the server
 * answers with success, applies the same changes to the locally stored image. Empty values are
 * left out of both the form and the local update, so one field can change without touching the
 * other. Success and error bodies are both taken as raw responses, and errors are not acted on.
 */
package com.belsatro.sdk.service.web.request.image;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;

public class UpdateImage extends BaseBelsatroRequest<Response, Response>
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
    public void setupRequest(Request.Builder requestBuilder)
    {
        final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        // Each field becomes a part only when non-empty; for example, title "Sunset" with empty
        // text sends only the image_title part.
        if(!CTextUtils.isEmpty(imageTitle))
        {
            d("Title: %s", imageTitle);
            multipartBuilder.addFormDataPart("image_title",imageTitle);
        }

        if(!CTextUtils.isEmpty(imageText))
        {
            d("Text: %s", imageText);
            multipartBuilder.addFormDataPart("image_text",imageText);
        }

        // The body is set before the URL, which Request.Builder allows, since nothing is built
        // until the request is made.
        requestBuilder.post(multipartBuilder.build());
        requestBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_image, imageID)));
    }

    @Override
    public void handleSuccessResult(int statusCode, Response result)
    {
        // Nothing is written when the image is not stored locally. As in the form, only non-empty
        // fields are applied.
        BelsatroRealmHelper.transaction(realm -> {
            final BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageID);
            if(imageData != null)
            {
                // The same emptiness checks as the form keep the local record in step with what
                // was actually sent.
                if(!CTextUtils.isEmpty(imageTitle)) imageData.setTitle(imageTitle);
                if(!CTextUtils.isEmpty(imageText)) imageData.setDescription(imageText);
                realm.copyToRealmOrUpdate(imageData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult)
    {
    }
}
