/*
 * Streams a response body into the file given at construction and returns that File, or returns
 * null after an I/O error, which also deletes the partial file. The streams and the response are
 * closed inside handleResponse, so closeOpenResources has nothing left to release.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;

public class OkFileHandler extends OkResponseHandler<File> {

    private final File file;

    public OkFileHandler(File file) {
        this.file = file;
    }

    @Override
    public void closeOpenResources() {

    }

    @Override
    public File handleResponse(Response response) {

        ResponseBody responseBody = response.body();

        InputStream inputStream = null;
        BufferedInputStream input = null;
        OutputStream output = null;
        // The file is returned even when the body is null, so it may then be absent or stale. An
        // IOException that stops the copy deletes the partial file and returns null.
        File result = file;
        if (responseBody != null) {
            try {
                HttpUrl url = response.request().url();
                inputStream = responseBody.byteStream();

                input = new BufferedInputStream(inputStream);
                output = new FileOutputStream(file);

                // Copies in 1024-byte chunks, writing only the count actually read until read
                // returns -1; a 2500-byte body takes writes of 1024, 1024 and 452 bytes.
                byte[] data = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                d("[%s]File handled", url);
                output.flush();
            } catch (IOException e) {
                w(e, "Error loading file");
                result = null;
            }
        }
        // Runs on success and failure alike, and also when the body is null.
        BelsatroUtil.file().close(inputStream, input, output, response);
        if (result == null) {
            file.delete();
        }
        return result;
    }
}
