/*
 * Fetches one convo by key with a GET and upserts the parsed ConvoData into Realm. Unlike the
 * other convo requests, this one adds no query parameters, so the params map stays empty. Parsing
 * happens before the transaction opens, so only the write runs inside the synchronous transaction.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchConvoData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String convoKey;

    public FetchConvoData(String convoKey) {
        super("FetchConvoData",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.convoKey = convoKey;
    }

    @Override
    public void handleErrorResult(int response_code, Response response) {

    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {

        // The whole body is read as one ConvoData object rather than streamed field by field.
        ConvoData c_data = BelsatroRealm.getGsonParser().fromJson(result, ConvoData.class);

        BelsatroRealmHelper.transaction(realm -> {
            // copyToRealmOrUpdate replaces any stored convo with the same primary key.
            realm.copyToRealmOrUpdate(c_data);
        }).runTransactionSync();
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {

        // keys
        final HashMap<String, String> params = new HashMap<>();
        final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_convo, convoKey), params);
        request_builder.url(url).get();
    }

}
