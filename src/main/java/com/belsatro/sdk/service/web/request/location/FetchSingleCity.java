/*
 * Fetches one city by its ID from the geo API and stores it in Realm. makeRequest builds a GET
 * request whose path comes from a string resource formatted with the city ID. handleSuccessResult
 * then streams the JSON body, reads the city found under the top-level "data" member and upserts
 * it inside one synchronous Realm transaction. The remaining lifecycle hooks are empty, so parsing
 * and storing is the only work done with a response.
 */
package com.belsatro.sdk.service.web.request.location;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchSingleCity extends OkCommand<JsonReader, Response> {

    /**
     * Used both to format the request path and to tag the log line when parsing fails.
     */
    private final String cityID;

    public FetchSingleCity(String cityID) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.cityID = cityID;
    }

    @Override
    public void onBeforeRequest() {

    }

    @Override
    public void runRequest() {
        OkWeb.getInstance().runCommand(this);
    }

    @Override
    public Request makeRequest() {
        Request.Builder request = new Request.Builder();
        // No query parameters are passed here. The city ID is the format argument for the path
        // template.
        request.url(BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getString(R.string.geo_api_single_city, cityID), null));
        request.get();
        return request.build();
    }

    @Override
    public void onSuccess(int resultCode, Response result) {

    }

    @Override
    public void handleSuccessResult(int resultCode, JsonReader result) {
        // A null reader means there is no body to parse, so Realm is left untouched.
        if (result == null) {
            return;
        }
        // Parsing runs inside the transaction lambda. The calling thread therefore blocks until
        // both the read and the write have finished.
        BelsatroRealmHelper.transaction(realm -> {
            try {
                result.beginObject();
                while (result.hasNext()) {
                    String name = result.nextName();
                    if ("data".equals(name)) {
                        // A null model is simply not stored. The response then changes nothing in
                        // Realm.
                        BelsatroCityLocationData model = BelsatroCityLocationData.readCity(result, null, null);
                        if (model != null) {
                            // Upserts by primary key, so fetching the same city again overwrites
                            // the stored copy instead of duplicating it.
                            realm.copyToRealmOrUpdate(model);
                        }
                    } else {
                        d("skipping[%s]", name);
                        // skipValue consumes the whole value, nested objects included, which
                        // leaves the reader on the next member name.
                        result.skipValue();
                    }

                }
                result.endObject();
            } catch (IOException e) {
                // The exception is logged and not rethrown, so the lambda still returns normally.
                w(e, "Error reading single city for UUID[%s] JsonReader", cityID);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int resultCode, Response result) {

    }

    @Override
    public void onError(int errorCode, Response t) {

    }

    @Override
    public void onAfterRequest(boolean success) {

    }
}
