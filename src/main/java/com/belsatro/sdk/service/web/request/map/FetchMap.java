/*
 * Requests the data of one map, identified by key, as of a timestamp, and upserts the parsed map
 * into Realm. The constructor falls back to getDateNowLastMinute when no timestamp is given.
 * setupRequest sets the URL and the timestamp query parameter only when the map key is non-null;
 * otherwise it logs a warning and leaves the builder without a URL. handleSuccessResult parses the
 * whole body before it opens the transaction.
 */
package com.belsatro.sdk.service.web.request.map;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchMap extends BaseBelsatroRequest<JsonReader, Response> {

    private final String mapKey;
    private final Date timeStamp;

    public FetchMap(String _key, Date _timeStamp) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.mapKey = _key;
        // A null timestamp means "now", taken from getDateNowLastMinute.
        if (_timeStamp == null) {
            this.timeStamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timeStamp = _timeStamp;
        }
    }

    @Override
    public void setupRequest(Request.Builder request) {
        HashMap<String, String> params = new HashMap<>();
        if (mapKey != null) {
            // The Date is converted to the server's text format with timeServerFormat before it
            // becomes a query parameter.
            params.put("timestamp", BelsatroUtil.time().timeServerFormat(timeStamp));
            String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_map, mapKey), params);
            d("Url: %s", url);
            request.url(url).get();
        } else {
            w("Unable to fetch Map");
        }
    }

    @Override
    public void handleSuccessResult(int resultCode, JsonReader result) {
        if (result == null) {
            return;
        }
        // Reading happens outside the transaction, so the transaction only covers the write. A
        // null result writes nothing.
        BelsatroMapData mapData = BelsatroMapData.read(result);
        BelsatroRealmHelper.transaction(realm -> {
            if ( mapData != null) {
                realm.copyToRealmOrUpdate(mapData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int resultCode, Response result) {

    }

}
