/*
 * Searches cities by name through the geo API, asking for at most ten results, and upserts every
 * parsed city into Realm. The constructor turns a null name into an empty string, so makeRequest
 * and the log lines never receive null. makeRequest encodes plus signs before formatting the name
 * into the URL template. handleSuccessResult streams the "data" array into a list and saves the
 * whole list in one synchronous transaction.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class SearchCityRequest extends OkCommand<JsonReader, Response> {

    private final String searchString;

    public SearchCityRequest(String name) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        // Without this default, the replaceAll call in makeRequest would throw on a null name.
        this.searchString = (name == null ? "" : name);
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
        HashMap<String, String> params = new HashMap<>();
        // The limit is sent as the string "10", capping the server's result count.
        params.put("limit", "10");
        // The plus sign is escaped because it is a regex quantifier. For example, "New+York"
        // becomes "New%20York" before it is put into the path.
        String name = searchString.replaceAll("\\+", "%20");
        request.url(BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getString(R.string.geo_api_cities_search, name), params));
        request.get();
        return request.build();
    }

    @Override
    public void onSuccess(int resultCode, Response result) {

    }

    @Override
    public void handleSuccessResult(int resultCode, JsonReader result) {
        if (result == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            // The list is created inside the lambda, so each transaction starts with no cities.
            List<BelsatroCityLocationData> list = new ArrayList<>();
            try {
                result.beginObject();
                // Every top-level member is inspected. If it is "data", its array is
                // read. Otherwise that value is skipped.
                while (result.hasNext()) {
                    String name = result.nextName();
                    if ("data".equals(name)) {
                        result.beginArray();
                        while (result.hasNext()) {
                            // The inner hasNext loop relies on readCity consuming exactly one
                            // array element per call. Null models are dropped.
                            BelsatroCityLocationData model = BelsatroCityLocationData.readCity(result, null, null);
                            if (model != null) {
                                list.add(model);
                            }
                        }
                        result.endArray();
                    } else {
                        d("skipping[%s]", name);
                        result.skipValue();
                    }
                }
                result.endObject();
            } catch (IOException e) {
                // Cities read before the failure stay in the list and are still saved below.
                w(e, "Error reading list of cities for searchString[%s] JsonReader", searchString);
            }
            d("Saving n[%d] cities to Realm from search: %s", list.size(), searchString);
            // If no "data" member was present, the list is empty and nothing is written.
            realm.copyToRealmOrUpdate(list);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int resultCode, Response t) {

    }

    @Override
    public void onError(int errorCode, Response t) {

    }

    @Override
    public void onAfterRequest(boolean success) {

    }
}
