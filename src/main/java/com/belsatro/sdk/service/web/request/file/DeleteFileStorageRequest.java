/*
 * Deletes a stored file by key with an HTTP DELETE, passing the user key as a query parameter. The
 * key is set through the chained setter before the request runs. Both result handlers do nothing.
 */
package com.belsatro.sdk.service.web.request.file;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteFileStorageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private String fileKey;

    public DeleteFileStorageRequest() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    public String getFileKey() {
        return fileKey;
    }

    public DeleteFileStorageRequest setFileKey(String fileKey) {
        this.fileKey = fileKey;
        return this;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // With a null or empty key only a warning is logged, and the builder gets neither a URL
        // nor a method.
        if (fileKey != null && !fileKey.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("u", BelsatroSettings.user().getMyUserKey());

            // The file key is formatted into the path template.
            String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_file, fileKey), params);
            builder.url(url).delete();
        } else {
            w("Unable to delete file[null]");
        }
    }

    @Override
    public void handleErrorResult(int code, Response result) {

    }

    @Override
    public void handleSuccessResult(int code, JsonReader result) {

    }
}
