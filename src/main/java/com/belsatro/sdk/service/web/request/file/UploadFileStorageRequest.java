/*
 * PUTs a local file to a given URL and reports upload progress. The caller sets the file, the URL
 * and an optional progress listener through chained setters before the request runs. setupRequest
 * wraps the file in BelsatroProgressRequestBody, whose per-chunk percentages go on to the listener
 * when one is set. Both result handlers do nothing.
 */
package com.belsatro.sdk.service.web.request.file;

import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.gson.stream.JsonReader;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

public class UploadFileStorageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private File file;
    private String url;
    private BelsatroResultListener<Float> progressListener;

    public UploadFileStorageRequest() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    public File getFile() {
        return file;
    }

    public UploadFileStorageRequest setFile(File file) {
        this.file = file;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public UploadFileStorageRequest setProgressListener(BelsatroResultListener<Float> progressListener){
        this.progressListener = progressListener;
        return this;
    }

    public UploadFileStorageRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        if (file != null) {
            d("Upload file file[%s]", file.getAbsolutePath());
            BelsatroProgressRequestBody body = new BelsatroProgressRequestBody(file, OkCommand.MEDIA_TYPE_FILE);
            // An adapter is always installed because the body calls its listener without a null
            // check; the adapter checks progressListener at each report, so a listener set after
            // setupRequest still receives updates.
            body.setProgressListener(progress -> {
                if(progressListener != null){
                    progressListener.onResult(progress);
                }
            });

            // The Request returned by build() is discarded, but the builder keeps the URL and the
            // PUT body; the url must be set before this runs.
            builder.url(url).put(body).build();
        } else {
            // With no file only a warning is logged, and the builder is left without a URL or a
            // method.
            w("Unable to upload file[null]");
        }
    }

    @Override
    public void handleErrorResult(int code, Response result) {

    }

    @Override
    public void handleSuccessResult(int code, JsonReader result) {

    }
}
