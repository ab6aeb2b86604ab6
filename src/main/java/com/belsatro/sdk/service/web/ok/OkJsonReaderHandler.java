/*
 * Wraps the response body in a Gson JsonReader that reads lazily from the network, decoding UTF-8
 * and unpacking gzip when the Content-Encoding header says so. Tokens are pulled from the open
 * stream, so the reader and the response stay open until closeOpenResources, which OkCommand calls
 * after handleSuccessResult or handleErrorResult.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.gson.stream.JsonReader;

public class OkJsonReaderHandler extends OkResponseHandler<JsonReader> {

    private JsonReader reader;
    private InputStreamReader is;
    private Response response;

    @Override
    public void closeOpenResources() {
        // Closing is and reader will close stream
        BelsatroUtil.file().close(is, reader);
        if (response != null) {
            // This closes responce
            BelsatroUtil.file().close(response);
        }
        this.response = null;
    }

    @Override
    public JsonReader handleResponse(Response response) {

        try {
            String encoding = response.header("Content-Encoding");
            ResponseBody responseBody = response.body();
            // A null body returns before the response is stored, so closeOpenResources will not
            // close that response.
            if (responseBody == null) {
                return null;
            }
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new InputStreamReader(new GZIPInputStream(responseBody.byteStream()), StandardCharsets.UTF_8);
            }
            else {
                is = new InputStreamReader(responseBody.byteStream(), StandardCharsets.UTF_8);
            }
            reader = new JsonReader(is);

        } catch (IOException e) {
            w(e, "Error getting input stream");
        }

        // The response is stored even after an IOException, so it is still closed later.
        this.response = response;
        return reader;
    }
}
