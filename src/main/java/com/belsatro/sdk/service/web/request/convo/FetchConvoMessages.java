/*
 * Loads the bot messages of one convo channel and upserts them into Realm. setupRequest sends a
 * GET with auth enabled and the user key as u. handleSuccessResult streams the response object,
 * reads only the bot_message array one message at a time and skips every other field. It then
 * writes the collected list in one synchronous transaction, and stored messages absent from the
 * response stay in place.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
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

public class FetchConvoMessages extends BaseBelsatroRequest<JsonReader, Response> {

    private final String channelKey;

    public FetchConvoMessages(String channelKey) {
        super("FetchConvoMessages",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.channelKey = channelKey;
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int response_code, Response response) {

    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {

        Gson gsonParser = BelsatroRealm.getGsonParser();
        // Starts empty, so a response without bot_message leads to an empty upsert that writes
        // nothing.
        List<ConvoMessageData> new_messages = new ArrayList<>();

        try {
            result.beginObject();

            while (result.hasNext()) {
                String name = result.nextName();

                switch (name) {

                    case "bot_message":
                        result.beginArray();
                        while (result.hasNext()) {
                            // Each array element is parsed with the shared Gson parser; elements
                            // that parse to null are dropped.
                            ConvoMessageData messageData = gsonParser.fromJson(result, ConvoMessageData.class);
                            if (messageData != null){
                                new_messages.add(messageData);
                            }
                        }
                        // Closing the array keeps the reader aligned for the remaining names of
                        // the outer object.
                        result.endArray();
                        break;

                    default:
                        result.skipValue();
                        break;
                }
            }
        }
        catch (IOException e) {
            // An I/O failure while reading aborts before the transaction, so no partial list is
            // stored.
            throw new RuntimeException(e);
        }

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(new_messages);}).runTransactionSync();
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {

        // keys
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_convo_channel_messages, channelKey), params);
        request_builder.url(url).get();


    }

}
