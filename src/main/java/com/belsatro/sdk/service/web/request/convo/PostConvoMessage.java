/*
 * Sends a chat message to one conversation and stores the messages the server returns.
 * setupRequest builds a POST to the conversation's path, with the user key as a query parameter
 * and a JSON body holding the message text and conversation key. handleSuccessResult streams the
 * response object, turns its "user_message" and "bot_message" fields into ConvoMessageData with
 * Gson, tags each with this conversation's key and writes them in one synchronous Realm
 * transaction. An error response only has its body logged.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostConvoMessage extends BaseBelsatroRequest<JsonReader, Response> {
    private String message;
    private String convoKey;

    public PostConvoMessage(String message, String convoKey) {
        super("PostConvoMessage", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.message = message;
        this.convoKey = convoKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // The conversation key goes into the path template here and is also repeated in the JSON
        // body below.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_convo_message, convoKey), params);

        JSONObject payloadJson = new JSONObject();
        try {
            payloadJson.put("message", message);
            payloadJson.put("key", convoKey);
        } catch (JSONException e) {
            // org.json only throws on a null name or a non-finite number, and these literal keys
            // with string values are neither, so this wrap exists to satisfy the checked
            // signature.
            throw new RuntimeException(e);
        }


        builder.removeHeader("Accept-Encoding");
        builder.url(url).post(RequestBody.create(payloadJson.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int code, Response result) {
        try {
            // string() reads the whole body and consumes it, so the body cannot be read again
            // afterwards; a read failure escapes the error handler as a RuntimeException.
            QLog.d("TAG", result.body().string());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handleSuccessResult(int code, JsonReader reader) {
        Gson gson = BelsatroRealm.getGsonParser();

        List<ConvoMessageData> messages = new ArrayList<>();
        try {
            // The response must be a JSON object; Gson's beginObject throws if the first token is
            // anything else.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                switch (name) {
                    case "user_message":
                        // Gson reads exactly one value from the shared reader, leaving it at the
                        // next name, and returns null for a JSON null, hence the check.
                        ConvoMessageData message = gson.fromJson(reader, ConvoMessageData.class);
                        if(message != null) {
                            QLog.d("Message", message.getMessage());
                            // Stamping the channel key links each stored message to this
                            // conversation.
                            message.setChannelKey(convoKey);
                            messages.add(message);

                        }
                        break;
                    case "bot_message":
                        ConvoMessageData botMessage = gson.fromJson(reader, ConvoMessageData.class);
                        if(botMessage != null) {
                            QLog.d("Message", botMessage.getMessage());
                            botMessage.setChannelKey(convoKey);
                            messages.add(botMessage);

                        }
                        break;
                    default:
                        // Unknown fields must be skipped, or the next nextName call would land on
                        // an unconsumed value and fail.
                        reader.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        // Both messages are upserted together; if neither field was present the transaction runs
        // with an empty list and stores nothing.
        BelsatroRealmHelper
                .transaction(realm -> realm.copyToRealmOrUpdate(messages))
                .runTransactionSync();


    }
}
