/*
 * Uploads a picked image as an authenticated multipart POST. The URI is copied to a temp JPEG in
 * the image directory and scaled to the configured size, then sent as a "file" part beside a
 * "data" part holding title, text and tags as JSON. Image settings hear of the start, success or
 * failure by request code. On success the server's image record is saved and appended to the
 * current user's image list, and an event is dispatched. On success or error the temp file is
 * deleted on a worker.
 */
package com.belsatro.sdk.service.web.request.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.google.gson.stream.JsonReader;

public class UploadImageRequest extends BaseBelsatroRequest<JsonReader, Response>
{
    private static final String TAG = "UploadImage";
    private final MediaType MEDIA_TYPE_JPG = MediaType.get("image/jpeg");

    private final Uri imageUri;
    private final String imageTitle;
    private final String imageText;
    private final String[] tags;
    /**
     * The caller's code, handed back to image settings and as arg1 of the upload event so results
     * can be told apart.
     */
    private final int requestCode;
    /**
     * Null until setupRequest assigns a random UUID, which also names the uploaded file part;
     * handleSuccessResult then replaces it with the key the server returns.
     */
    private String imageKey = null;
    /**
     * Set only when a temp file was attached, so cleanup runs only when one exists.
     */
    private File deleteOnCompletion;
    /**
     * Serves both as the copy buffer size and as the divisor for the kb sizes in the log.
     */
    private static final int KB = 1024;

    public UploadImageRequest(final int requestCode, final Uri uri, final String title, final String text, final String... tags)
    {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.requestCode = requestCode;
        this.imageUri = uri;
        this.imageTitle = title;
        this.imageText = text;
        this.tags = tags;
        setAuthEnabled(true);
    }

    @Override
    public void onBeforeRequest()
    {
        super.onBeforeRequest();
        // The base preparation runs first, then the start is reported for this request code;
        // onSuccess and onError report the matching end.
        BelsatroSettings.image().onImageUploadStarted(requestCode);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder)
    {
        final HashMap<String, String> urlData = new HashMap<>();
        urlData.put("u", BelsatroSettings.user().getMyUserKey());

        final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        // A fresh key on every setup call, so a rebuilt request names its file part with a new
        // UUID.
        this.imageKey = UUID.randomUUID().toString();

        // Copies and scales the image now; a null result leaves out both the file part and the
        // data part.
        File img = getUploadImageFile(imageUri);

        final JSONObject imageData = new JSONObject();
        try
        {
            imageData.put("title", imageTitle);
            imageData.put("text", imageText);
            // JSONObject.put with a null value removes the key, so a null title or text is left
            // out; tags "beach","sun" give "tags":["beach","sun"].
            imageData.put("tags", new JSONArray(tags));
        }
        catch(JSONException e)
        {
            // With constant keys, String values and a String array, nothing here can throw, so the
            // checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }

        if(img != null)
        {
            d("Adding multi part image file[%s]", img.getAbsolutePath());

            // The part is named after the current key, as <uuid>.jpg, and sent as image/jpeg.
            multipartBuilder.addFormDataPart("file", imageKey + ".jpg", RequestBody.create(img, MEDIA_TYPE_JPG));
            multipartBuilder.addFormDataPart("data", imageData.toString());
            deleteOnCompletion = img;
        }
        else
        {
            w("Unable to upload image file[null]");
        }

        requestBuilder.removeHeader("Accept-Encoding");
        requestBuilder.post(multipartBuilder.build());
        requestBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_upload_image), urlData));
    }

    /**
     * Returns null before setupRequest, the client UUID after it, and the server's key once
     * handleSuccessResult has parsed one.
     */
    public String getImageKey()
    {
        return imageKey;
    }

    @Override
    public void onSuccess(int statusCode, Response httpResponse)
    {
        // The key reported is whatever imageKey holds at this point: the client UUID, or the
        // server key if the response was already parsed.
        BelsatroSettings.image().onImagePicked(requestCode, imageKey);

        final Message msg = Message.obtain();
        msg.what = 5; // image uploaded event
        msg.obj = imageKey;
        msg.arg1 = requestCode;
        es.dispatchEvent(msg);

        deleteFileAfterRequest();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader streamReader)
    {
        // A null reader skips parsing, so no image record or list entry is written.
        if(streamReader != null)
        {
            BelsatroRealmHelper.transaction(realm -> {
                final BelsatroImageData imageData = BelsatroRealm.getGsonParser().fromJson(streamReader, BelsatroImageData.class);
                if(imageData != null)
                {
                    imageKey = imageData.getImageKey();
                    final BelsatroImageData managedImage = realm.copyToRealmOrUpdate(imageData);

                    final String userKey = BelsatroSettings.user().getMyUserKey();
                    // When the user has no image list yet, one is created with the user key as its
                    // ID before the image is appended and the list saved.
                    BelsatroImageList imageList = BelsatroImageList.getImageList(realm, userKey);
                    if(imageList == null)
                    {
                        imageList = new BelsatroImageList();
                        imageList.setListID(userKey);
                    }
                    // The managed copy returned by copyToRealmOrUpdate is added, not the parsed
                    // object, so the list links to the stored record.
                    imageList.addImage(managedImage);
                    realm.copyToRealmOrUpdate(imageList);
                }
            }).runTransactionSync();
        }
    }

    @Override
    public void onError(int statusCode, Response httpResponse)
    {
        // Failure reporting and cleanup mirror onSuccess, but no event is dispatched on error.
        BelsatroSettings.image().onImageUploadFailed(requestCode);
        deleteFileAfterRequest();
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResult)
    {
    }

    private void deleteFileAfterRequest()
    {
        if(deleteOnCompletion == null)
        {
            return;
        }

        // Deletion runs as posted work, not on this thread, and its result is only logged.
        BelsatroWorkService.getInstance().postWork(() -> {
            if(deleteOnCompletion.delete())
            {
                d("Deleted temp image file");
            }
        });
    }

    /**
     * Returns a readable JPEG-named temp copy of the URI, scaled when size > 0. Returns null for a
     * null URI or path, when reading fails, or when scaling returns null.
     */
    private static File getUploadImageFile(final Uri uri, final int size)
    {
        if(uri == null || uri.getPath() == null)
        {
            return null;
        }
        final BelsatroImageService service = BelsatroImageService.getInstance();

        File file = new File(uri.getPath());
        // Readable paths are copied directly, and others, such as content URIs, through the content
        // resolver, into a temp "temp_<uuid>.jpg" in the image directory.
        final boolean readable = file.canRead();
        {
            InputStream is = null;
            OutputStream os = null;
            try
            {
                is = readable ? new FileInputStream(file) : BelsatroSettings.getContext().getContentResolver().openInputStream(uri);
                // file is reassigned to the temp target before copying, so from here on it names
                // the copy, not the source.
                file = new File(service.getImageDirectory(), "temp_" + UUID.randomUUID().toString() + ".jpg");
                os = new FileOutputStream(file);
                int read = 0;
                byte[] bytes = new byte[KB]; // 1kb

                // A null stream from the content resolver leaves the temp file empty instead of
                // raising an error.
                if(is != null)
                {
                    while ((read = is.read(bytes)) != -1)
                    {
                        os.write(bytes, 0, read);
                    }
                }
                QLog.d(TAG, "[%s]File handled", is);
                os.flush();
            }
            catch(IOException io)
            {
                // Neither an unreadable path nor a partial temp file is returned.
                QLog.w(io, TAG, "Problem getting image");
                return null;
            }
            finally
            {
                // Both streams are closed on every path, including the early return from the
                // catch.
                BelsatroUtil.file().close(is, os);
            }
        }

        // The size before scaling is kept only for the log below; 2,560,000 bytes logs as 2500 kb.
        final long size1 = file.length();
        if(size > 0)
        {
            // The temp copy is passed as both source and destination, and the result may be null.
            file = service.scaleImageDown(file, file, size, true, Bitmap.CompressFormat.JPEG, BelsatroSettings.config().getImageCompression());
        }
        if(file != null)
        {
            final long size2 = file.length();
            QLog.d(TAG, "image[%s] scaled file from[%s kb] to[%s kb]", file.getAbsolutePath(), Long.toString(size1 / KB), Long.toString(size2 / KB));
        }

        // A result whose name lacks .jpg gets it appended, so temp_x.png becomes temp_x.png.jpg;
        // if the rename fails, the old name is kept.
        if(file != null && !file.getName().endsWith(".jpg"))
        {
            String filename = file.getAbsolutePath() + ".jpg";
            File newFile = new File(filename);
            QLog.d(TAG, "Rename to: %s", filename);
            if(file.renameTo(newFile))
            {
                file = newFile;
            }
        }

        return file;
    }

    private static File getUploadImageFile(final Uri uri)
    {
        // Uses the configured image size; a value of zero or less skips scaling.
        return getUploadImageFile(uri, BelsatroSettings.config().getImageSize());
    }
}
