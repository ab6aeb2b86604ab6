/*
 * Asks the server for an upload destination for a named file. setupRequest POSTs {"filename":
 * name} as JSON, with the user key as a query parameter, and logs the payload. On success the
 * response's "upload_url" and "key" are copied into the public fields, which the caller reads once
 * the request has finished. On error the response is only logged as a warning.
 */
package com.belsatro.sdk.service.web.request.file;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FetchUploadFileUrl extends BaseBelsatroRequest<JSONObject, Response> {

    /**
     * Both fields stay empty on failure or on a null result; optString also gives "" for a missing
     * key, so an empty value means no value either way.
     */
    public String uploadUrl = "";
    public String fileKey = "";

    public String fileName;

    public FetchUploadFileUrl(String fileName) {
        super(new OkJsonObjectHandler(), new OkSimpleResponseHandler());
        this.fileName = fileName;
        setAuthEnabled(true);
    }


    @Override
    public void onBeforeRequest() {
        super.onBeforeRequest();
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_upload_file), params);
        JSONObject payloadJson = new JSONObject();
        try {
            // A null fileName makes org.json drop the key rather than fail, so the body would then
            // be an empty object.
            payloadJson.put("filename", fileName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        d("Payload:\n%s", payloadJson.toString());
        RequestBody body = RequestBody.create(payloadJson.toString(), OkCommand.MEDIA_TYPE_JSON);
        builder.url(url).post(body);
    }

    @Override
    public void handleErrorResult(int code, Response result) {
        if (result != null) {
            QLog.w("error %d", result.toString());
        }
    }

    @Override
    public void handleSuccessResult(int code, JSONObject result) {
        if (result != null) {
            // Both values come from the top level of the response object.
            uploadUrl = result.optString("upload_url");
            fileKey = result.optString("key");
        }
    }
}
