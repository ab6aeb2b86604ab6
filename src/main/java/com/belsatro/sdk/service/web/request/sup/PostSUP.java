/*
 * Posts an article payload to an API path built from the given key, with the current user's key as
 * query parameter u. The constructor only stores its arguments, and setupRequest assembles the
 * JSON when the request is built. The user key is therefore whatever is current at that moment,
 * not when the object was created. Both success and error results go to empty handlers.
 */
package com.belsatro.sdk.service.web.request.sup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class PostSUP extends BaseBelsatroRequest<JsonReader, Response> {

    private final String supKey;
    private final JsonObject articleJson;
    private final boolean push;
    private final String pushDescription;
    private final String pushImage;

    public PostSUP(String sup_key,
                   JsonObject articleJson,
                   boolean push,
                   String pushDescription,
                   String pushImage) {
        super("PostSUP", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.supKey = sup_key;
        this.articleJson = articleJson;
        this.push = push;
        this.pushDescription = pushDescription;
        this.pushImage = pushImage;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        // The string resource template is filled with supKey, and params carries u for makeApiUrl
        // to add to the address.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_sup, supKey), params);
        pBuilder.addHeader("Content-Type", "application/json");

        JsonObject payload = new JsonObject();
        payload.add("article", articleJson);
        // The topic_push object is added only when push is true, so is_push is always written as
        // true. Example: push=false sends just {"article": ...}; push=true also adds
        // {"topic_push":{"message":{"is_push":true,"body":...,"image":...}}}.
        if (push){
            JsonObject topicPush = new JsonObject();
            JsonObject message = new JsonObject();
            message.addProperty("is_push", push);
            // Gson's addProperty stores a null String as a JSON null, so a missing description or
            // image still appears as a key with a null value.
            message.addProperty("body", pushDescription);
            message.addProperty("image", pushImage);
            topicPush.add("message", message);
            payload.add("topic_push", topicPush);
        }
        d("Payload:\n%s", payload.toString());
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        pBuilder.url(url).post(body);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {}

    @Override
    public void handleErrorResult(int statusCode, Response response) {}
}
