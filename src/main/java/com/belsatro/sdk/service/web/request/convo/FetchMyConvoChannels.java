/*
 * Loads the current user's channels within one convo and upserts them into Realm. setupRequest
 * sends a GET with auth enabled and the user key as u. handleSuccessResult streams the response
 * object, reads the convo_channels array element by element, tags each channel with convoKey and
 * skips all other fields. The list is written in a single synchronous transaction, and stored
 * channels missing from the response are not removed.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchMyConvoChannels extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Fills the endpoint path and is also written onto each parsed channel as its owning convo.
     */
    private final String convoKey;

    public FetchMyConvoChannels(String convoKey) {
        super("FetchConvoChannel[" + convoKey + "]",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.convoKey = convoKey;
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int response_code, Response response) {

    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {

        if (result == null) return;

        Gson gsonParser = BelsatroRealm.getGsonParser();
        List<ConvoChannelData> new_channels = new ArrayList<>();
        try {
            result.beginObject();
            while (result.hasNext()) {
                String name = result.nextName();

                switch (name) {

                    case "convo_channels":
                        result.beginArray();
                        while (result.hasNext()) {
                            ConvoChannelData new_channel = gsonParser.fromJson(result, ConvoChannelData.class);
                            if (new_channel != null){
                                // Channels are tagged with the convo they were requested under, so
                                // the stored rows record which convo they belong to.
                                new_channel.setConvoKey(convoKey);
                                new_channels.add(new_channel);
                            }
                        }
                        result.endArray();
                        break;

                    default:
                        result.skipValue();
                        break;
                }
            }
        }
        catch (IOException e) {
            // A read error stops before the transaction, leaving stored channels unchanged.
            throw new RuntimeException(e);
        }
        // An empty list, for example when convo_channels is absent, writes nothing.
        BelsatroRealmHelper.transaction(realm -> {realm.copyToRealmOrUpdate(new_channels);}).runTransactionSync();
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {

        // keys
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_convo_channels, convoKey), params);
        request_builder.url(url).get();
    }


}
