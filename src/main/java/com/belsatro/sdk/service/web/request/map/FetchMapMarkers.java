/*
 * Fetches one page of map markers for a map key and stores them in Realm. The request sends the
 * page key as "next", omitting it for the first page, along with a timestamp that defaults to
 * getDateNowLastMinute. handleSuccessResult streams the response: "map_markers" is bound through
 * Gson, and "next_page_key" is kept in nextPageKey. A caller can then read it with getNextPageKey
 * and build the next FetchMapMarkers. The write runs in one synchronous transaction. A first page
 * clears the map's stored markers before inserting, while later pages only add or update.
 */
package com.belsatro.sdk.service.web.request.map;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchMapMarkers extends BaseBelsatroRequest<JsonReader, Response> {

    private final String mapKey;
    private final String currentKey;
    private final Date timeStamp;
    /**
     * This is the only mutable field. It stays null until a response carrying "next_page_key" has
     * been parsed.
     */
    private String nextPageKey;

    public FetchMapMarkers(final String mapKey, String pageKey) {
        this(mapKey, pageKey, null);
    }

    public FetchMapMarkers(final String _mapKey, String pageKey, Date timeStamp) {
        // The first argument is a label built around the page key.
        super(StringFormatter.format("FetchMarkers[", pageKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.mapKey = _mapKey;
        this.currentKey = pageKey;
        // A null timestamp defaults to getDateNowLastMinute, as in FetchMap.
        if (timeStamp == null) {
            this.timeStamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timeStamp = timeStamp;
        }

    }

    /**
     * Returns null before parsing, or when the response had no "next_page_key". A caller can take
     * null to mean there is no further page to request.
     */
    public String getNextPageKey() {
        return nextPageKey != null ? nextPageKey : null;
    }

    @Override
    public void setupRequest(Request.Builder request) {
        w("map setup request");
        HashMap<String, String> params = new HashMap<>();
        // A null page key marks the first page, which is sent without a "next" parameter.
        if (currentKey != null) {
            params.put("next", currentKey );
        }

        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timeStamp));

        request.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_markers, mapKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int resultCode, JsonReader result) {
        if (result == null) {
            return;
        }
        List<BelsatroMapMarkerData> markers = null;
        try {
            result.beginObject();
            while (result.hasNext()) {
                String name = result.nextName();
                switch (name) {
                    case "map_markers" -> {
                        // TypeToken keeps the List element type through erasure, so Gson binds
                        // each entry as BelsatroMapMarkerData straight from the stream.
                        TypeToken<List<BelsatroMapMarkerData>> typeToken = new TypeToken<List<BelsatroMapMarkerData>>() {};
                        markers = BelsatroRealm.getGsonParser().fromJson(result, typeToken.getType());
                    }
                    case "page_key" -> {
                        // The echoed page key is only logged, never stored.
                        String currentToken = result.nextString();
                        QLog.d(TAG, "currentToken: %s", currentToken);
                    }
                    case "next_page_key" -> {
                        nextPageKey = result.nextString();
                        QLog.d(TAG, "NextToken: %s", nextPageKey);
                    }
                    default -> {
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        result.skipValue();
                    }
                }
            }
        } catch (IOException e) {
            QLog.w(e, TAG, "Problem storing MapMarkers data");
        }

        // The lambda needs an effectively final variable, and markers is reassigned inside the
        // switch.
        final List<BelsatroMapMarkerData> finalList = markers;
        BelsatroRealmHelper.transaction(realm -> {
            // A missing list leaves stored markers untouched.
            if (finalList != null) {

                // First page replaces all stored markers of this map
                if (CTextUtils.isEmpty(currentKey)) {
                    // This delete happens only for a first page, which is detected by an empty
                    // page key. Later pages keep markers stored from earlier pages.
                    realm.where(BelsatroMapMarkerData.class).equalTo("mapKey", mapKey).findAll().deleteAllFromRealm();
                }

                // An empty first page still ran the delete above, so it leaves the map with no
                // stored markers.
                if (!finalList.isEmpty()) {
                    realm.copyToRealmOrUpdate(finalList);
                }

            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int resultCode, Response result) {
        // Logs the response object's text form.
        d("Error Marker: %s", result.toString());
    }

}
