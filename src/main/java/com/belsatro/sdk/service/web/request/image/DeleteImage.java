/*
 * Deletes an image on the server with an authenticated DELETE that carries the current user's key
 * as the u parameter, then removes the matching local record and announces the deletion. A 404 is
 * treated like success, because the image is already gone remotely, so both paths end in
 * deleteLocalImage. That method runs a synchronous database transaction that removes the record by
 * key if present, and afterwards dispatches an event whose payload is the image key.
 */
package com.belsatro.sdk.service.web.request.image;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class DeleteImage extends BaseBelsatroRequest<JsonReader, JSONObject>
{
    private final String imageKey;

    public DeleteImage(String imageKey)
    {
        super(new OkJsonReaderHandler(), new OkJsonObjectHandler());
        this.imageKey = imageKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder)
    {
        final HashMap<String, String> urlData = new HashMap<>();
        urlData.put("u", BelsatroSettings.user().getMyUserKey());

        requestBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_image, imageKey), urlData)).delete();
    }

    @Override
    public void onSuccess(int statusCode, Response httpResponse)
    {
        // Local removal is driven by the status alone here, since the parsed JSON reader result is
        // not used.
        deleteLocalImage();
    }

    @Override
    public void onError(int statusCode, Response httpResponse)
    {
        if(statusCode == OkWeb.NOT_FOUND)
        {
            // Remove locally, like above
            // if not found on server (already deleted), then remove local copy
            deleteLocalImage();
        }
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result)
    {
    }

    @Override
    public void handleErrorResult(int statusCode, JSONObject errorResult)
    {
        // Error statuses other than 404 leave the local copy untouched; the error body, when one
        // was parsed, is only logged.
        if(errorResult != null)
        {
            d("errorResult: %s", errorResult.toString());
        }
    }

    /**
     * Looks the record up by key instead of taking an object, so a call when it is already gone is
     * harmless: findFirst returns null and nothing is deleted.
     */
    private void deleteLocalImage()
    {
        BelsatroRealmHelper.transaction(realm -> {
            final BelsatroImageData image = realm.where(BelsatroImageData.class).equalTo("key", imageKey).findFirst();
            if(image != null)
            {
                image.deleteFromRealm();
            }
        }).onAfterTransaction(success -> {
            final Message msg = Message.obtain();
            msg.what = 54; // image deleted event
            msg.obj = imageKey;
            BelsatroEventService.getInstance().dispatchEvent(msg);
        }).runTransactionSync();
    }
}
