/*
 * Fetches one convention's data by key and upserts it into Realm. setupRequest issues a GET with
 * auth turned off that carries a timestamp parameter. handleSuccessResult parses the body as a
 * single BelsatroConventionData inside a synchronous transaction. Error responses are ignored,
 * leaving any stored convention unchanged.
 */
package com.belsatro.sdk.service.web.request.convention;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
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

public class FetchSingleConvention extends BaseBelsatroRequest<JsonReader, Response> {

    private final Date timestamp;

    private final String conventionKey;

    public FetchSingleConvention(String conventionKey) {
        this(conventionKey, null);
    }

    public FetchSingleConvention(String conventionKey, Date timestamp) {
        super("FetchSingleConvention[" + conventionKey + "]",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.conventionKey = conventionKey;

        // A null timestamp falls back to getDateNowLastMinute from the time helper, so the request
        // always carries one.
        if (timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        final String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_convention_data,
                                                                                               conventionKey), params);
        request_builder.url(url).get();
    }

    @Override
    public void handleErrorResult(int response_code, Response response) {
    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {
        if (result == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            // The parse happens inside the transaction; a null result, as Gson gives for an empty
            // body, skips the write.
            final BelsatroConventionData convention = BelsatroRealm.getGsonParser().fromJson(result,
                                                                                                              BelsatroConventionData.class);

            if (convention != null) {
                // Stamps the object with the device's current time at the moment of storing, which
                // is separate from the timestamp sent to the server.
                convention.setInternalUpdateTime(new Date());
                // Upsert by primary key replaces any previously stored copy of this convention.
                realm.copyToRealmOrUpdate(convention);
            }
        }).runTransactionSync();
    }
}
