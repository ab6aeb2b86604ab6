/*
 * Creates a new channel in a convo. setupRequest POSTs a JSON body with the title and
 * is_ai_enabled set to true, with the user key as u. handleSuccessResult parses the created
 * ConvoChannelData, upserts it into Realm and records its key. Callers read that key through
 * getChannelKey once the request has succeeded. Error responses only have their body logged.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class PostConvoChannel extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Null until handleSuccessResult has stored the created channel; it is assigned after the
     * transaction, so a non-null value means the local row already exists.
     */
    private String channelKey = null;

    private String title;
    private String convoKey;

    public String getChannelKey() {
        return channelKey;
    }

    public PostConvoChannel(String convoKey, String title) {
        super("PostConvoChannel",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.convoKey = convoKey;
        this.title = title;
        setAuthEnabled(true);

    }

    @Override
    public void handleErrorResult(int response_code, Response response) {
        try {
            // Reads the whole error body as a string for the log; an I/O failure there is rethrown
            // unchecked.
            QLog.d("PostConvoChannels",response.body().string());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {
        ConvoChannelData new_channel_data = BelsatroRealm.getGsonParser().fromJson(result, ConvoChannelData.class);
        QLog.d("PostConvoChannel",new_channel_data.getTitle());
        BelsatroRealmHelper.transaction(realm -> {
            // The object as returned by the server, key included, is stored via upsert by primary
            // key.
            realm.copyToRealmOrUpdate(new_channel_data);}).runTransactionSync();

        channelKey = new_channel_data.getKey();
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {

// Url with query user params
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_convo_channel, convoKey), params);

// Body
        JSONObject body = new JSONObject();
        QLog.d("PostConvoChannel", convoKey);
        try {
            // Every channel created through this request has AI enabled; only the title varies.
            body.put("is_ai_enabled", true);
            body.put("title",title);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        QLog.d("PostConvoChannel",body.toString());
        // Any Accept-Encoding header set earlier on this builder is removed before the body is
        // attached.
        request_builder.removeHeader("Accept-Encoding");
        // The JSON object is serialized to a string and sent with OkCommand's JSON media type.
        request_builder.url(url).post(RequestBody.create(body.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

}
