/*
 * Fetches one page of the current user's images and merges it into a stored image list keyed by
 * the user key. The constructor's listKey is the paging token sent as next; null asks for the
 * first page. handleSuccessResult streams the response, collecting images and the following page's
 * key. Then, in one synchronous transaction, it replaces the stored images for a first page or
 * appends to them for later pages, and saves the new next token.
 */
package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import io.realm.RealmSet;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

/**
 * Fetch More image data into BelsatroRealm database
 */
public class FetchMyImages extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Token of the page being requested. A null token means the first page and also makes the save
     * step clear earlier images.
     */
    protected final String nextToken;
    /**
     * Captured at construction and used as the listID of the stored list.
     */
    protected final String userKey;
    /** The server's key of the page after this one, null on the last page. */
    private String nextPageKey;

    public FetchMyImages(String listKey) {
        this(listKey, null);
    }

    public FetchMyImages(String listKey, Date timestamp) {
        super("FetchMyImages[" + listKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        userKey = BelsatroSettings.user().getMyUserKey();
        nextToken = listKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    private Map<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        // The query reads the user key again at this point, while the stored list uses the userKey
        // captured in the constructor.
        params.put("u", BelsatroSettings.user().getMyUserKey());

        if (nextToken != null){
            params.put("next", nextToken);
        }
        return params;
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_user_images), getRequestParams());
        pBuilder.removeHeader("Accept-Encoding");
        pBuilder.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {
        if (reader == null)return;
        Gson parser = BelsatroRealm.getGsonParser();
        RealmSet<BelsatroImageData> imageDataRealmSet = new RealmSet<>();
        try {
            // Only the "images" and "next_page_key" fields are read. Each image that parses to
            // non-null is collected, and every other top-level field is passed over.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "images":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Each fromJson call consumes one array element and advances the
                            // stream, so the loop ends when the array is exhausted.
                            BelsatroImageData c = parser.fromJson(reader, BelsatroImageData.class);
                            if (c != null) {
                                imageDataRealmSet.add(c);
                                QLog.i(TAG, "ImageData[%s] read", c.getKey());
                            }
                        }
                        reader.endArray();
                        break;
                    case "next_page_key":
                        // Parsing through Gson turns a JSON null into a null key;
                        // JsonReader.nextString would throw on a null.
                        nextPageKey = parser.fromJson(reader, String.class);
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        // skipValue consumes the whole nested value, which leaves the reader on
                        // the next name.
                        reader.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            // An I/O failure while reading is rethrown unchecked before the transaction, so
            // nothing from that page is saved.
            throw new RuntimeException(e);
        }
        // Save to database
        BelsatroRealmHelper.transaction((realm)->{
            // There is one list per user; pages for the same userKey accumulate in this single
            // record.
            BelsatroImageList list = realm.where(BelsatroImageList.class).equalTo("listID", userKey).findFirst();
            if (list == null) {
                list = new BelsatroImageList();
                list.setListID(userKey);
            }
            list.setInternalUpdateTime(new Date());
            // If the response had no next_page_key field, null is stored here.
            list.setNextToken(nextPageKey);
            RealmSet<BelsatroImageData> oldImages = list.getImages();
            if (oldImages == null){
                oldImages = new RealmSet<>();
            }
            // Example: a first call (nextToken null) returning 20 images leaves 20. A follow-up
            // with a token and 20 more leaves 40, less any image already in the set.
            if (nextToken == null){
                // Cleans list
                oldImages.clear();
            }
            // The images are inserted or updated first, so the set receives managed objects before
            // it is attached to the list.
            oldImages.addAll(realm.copyToRealmOrUpdate(imageDataRealmSet));
            list.setImages(oldImages);
            realm.copyToRealmOrUpdate(list);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {}
}
