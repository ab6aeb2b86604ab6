package com.belsatro.sdk.service.web.request.sup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.n_2;

import java.util.HashMap;

import r6.A_2;
import r6.B_2;
import r6.C_2;

import w5.a_2;

/**
 * Posts an article under the given SUP key, optionally with a push message. Both result handlers
 * are empty, so the response is not used.
 */
public class PostSUP extends BaseBelsatroRequest<a_2, C_2> {

    private final String supKey;
    private final n_2 articleJson;
    private final boolean push;
    private final String pushDescription;
    private final String pushImage;

    public PostSUP(String sup_key,
                   n_2 articleJson,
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
    public void setupRequest(A_2.a_2 pBuilder) {
        HashMap<String, String> params = new HashMap<>();
        // The user key is read when the request is set up, not when it is constructed.
        params.put("u", BelsatroSettings.user().getMyUserKey());

        // supKey fills the api_post_sup path template, and the user key goes in the "u" query
        // parameter.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_sup, supKey), params);
        pBuilder.a("Content-Type", "application/json");

        n_2 payload = new n_2();
        payload.C("article", articleJson);
        // The topic_push block is added only when push is true, so is_push is always true whenever
        // it appears. When push is false, pushDescription and pushImage are never sent.
        if (push){
            n_2 topicPush = new n_2();
            n_2 message = new n_2();
            message.F("is_push", push);
            message.G("body", pushDescription);
            message.G("image", pushImage);
            topicPush.C("message", message);
            payload.C("topic_push", topicPush);
        }
        d("Payload:\n%s", payload.toString());
        B_2 body = B_2.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        pBuilder.o(url).l(body);
    }

    @Override
    public void handleSuccessResult(int pI, a_2 pJsonStreamReader) {}

    @Override
    public void handleErrorResult(int pI, C_2 pHttpResponse) {}
}
