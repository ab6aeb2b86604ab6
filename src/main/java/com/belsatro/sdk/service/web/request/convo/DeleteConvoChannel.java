/*
 * Deletes a convo channel on the server and then removes the matching local row. setupRequest
 * issues a DELETE with auth enabled and the user's key as the u parameter. handleSuccessResult
 * ignores the response body and deletes the ConvoChannelData whose key equals channelKey.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class DeleteConvoChannel extends BaseBelsatroRequest<JsonReader, Response> {

    private String channelKey;

    public DeleteConvoChannel(String channelKey) {
        super("FetchConvoData",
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
        BelsatroRealmHelper.transaction(realm -> {
            // The local delete runs only after the server reports success; a channel that was
            // never stored locally is simply skipped.
            ConvoChannelData channel = realm.where(ConvoChannelData.class).equalTo("key", channelKey).findFirst();
            if (channel != null) {
                channel.deleteFromRealm();
            }
        }).runTransactionSync();
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {

        // keys
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        final String path = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_convo_channel,channelKey), params);
        request_builder.url(path).delete();
    }

}
