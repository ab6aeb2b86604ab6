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
import com.google.gson.f_2;

import io.realm.RealmSet;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import r6.A_2;
import r6.C_2;

import w5.a_2;

/**
 * Fetch More image data into BelsatroRealm database
 */
public class FetchMyImages extends BaseBelsatroRequest<a_2, C_2> {

    /**
     * This holds the constructor's listKey and is used as the paging token. Null means the first
     * page.
     */
    protected final String nextToken;
    protected final String userKey;

    public FetchMyImages(String listKey) {
        this(listKey, null);
    }

    public FetchMyImages(String listKey, Date timestamp) {
        super("FetchMyImages[" + listKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        // The user key captured here is the Realm list ID. The "u" parameter is read again when
        // the request is set up.
        userKey = BelsatroSettings.user().getMyUserKey();
        nextToken = listKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    private Map<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        // The "next" parameter is sent only when a token exists.
        if (nextToken != null){
            params.put("next", nextToken);
        }
        return params;
    }

    @Override
    public void setupRequest(A_2.a_2 pBuilder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_user_images), getRequestParams());
        pBuilder.n("Accept-Encoding");
        pBuilder.o(url).f();
    }

    @Override
    public void handleSuccessResult(int pI, a_2 pJsonStreamReader) {
        if (pJsonStreamReader == null)return;
        f_2 parser = BelsatroRealm.getGsonParser();
        RealmSet<BelsatroImageData> imageDataRealmSet = new RealmSet<>();
        try {
            // Only the "images" field is read. Each element that parses to non-null is collected,
            // and every other top-level field is passed over.
            pJsonStreamReader.g();
            while (pJsonStreamReader.J()) {
                String name = pJsonStreamReader.t0();
                switch (name) {
                    case "images":
                        pJsonStreamReader.f();
                        while (pJsonStreamReader.J()) {
                            BelsatroImageData c = parser.m(pJsonStreamReader, BelsatroImageData.class);
                            if (c != null) {
                                imageDataRealmSet.add(c);
                                QLog.i(TAG, "ImageData[%s] read", c.getKey());
                            }
                        }
                        pJsonStreamReader.s();
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        pJsonStreamReader.X0();
                        break;
                }
            }
        } catch (IOException e) {
            // An IOException while reading is rethrown unchecked, so nothing is saved.
            throw new RuntimeException(e);
        }
        // Save to database
        BelsatroRealmHelper.transaction((realm)->{
            // The user's list is looked up by listID equal to userKey, or created if none exists.
            BelsatroImageList list = realm.where(BelsatroImageList.class).equalTo("listID", userKey).findFirst();
            if (list == null) {
                list = new BelsatroImageList();
                list.setListID(userKey);
            }
            // The update time is set on every successful read, even when no images came back.
            list.setInternalUpdateTime(new Date());
            RealmSet<BelsatroImageData> oldImages = list.getImages();
            if (oldImages == null){
                oldImages = new RealmSet<>();
            }
            // A first page replaces the stored images and later pages add to them. For example, 20
            // stored plus a first page of 10 leaves 10, and a following page of 10 makes 20. Being
            // a set, duplicates collapse.
            if (nextToken == null){
                // Cleans list
                oldImages.clear();
            }
            // Images are upserted by primary key before being linked to the list.
            oldImages.addAll(realm.copyToRealmOrUpdate(imageDataRealmSet));
            list.setImages(oldImages);
            realm.copyToRealmOrUpdate(list);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int pI, C_2 pHttpResponse) {}
}
