package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import r6.C_2;
import r6.D_2;

import w5.a_2;

/**
 * Returns a reader over the live body stream. The caller must finish reading before
 * closeOpenResources closes it.
 */
public class OkJsonReaderHandler extends OkResponseHandler<a_2> {

    private a_2 reader;
    private InputStreamReader is;
    private C_2 response;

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
    public a_2 handleResponse(C_2 response) {

        try {
            String encoding = response.z("Content-Encoding");
            D_2 responseBody = response.e();
            // This returns before the response is stored, so closeOpenResources will not close it.
            if (responseBody == null) {
                return null;
            }
            // Only a "gzip" Content-Encoding, in any case, is decompressed. Other encodings are
            // read as they arrive.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new InputStreamReader(new GZIPInputStream(responseBody.e()), StandardCharsets.UTF_8);
            }
            else {
                is = new InputStreamReader(responseBody.e(), StandardCharsets.UTF_8);
            }
            reader = new a_2(is);

        } catch (IOException e) {
            w(e, "Error getting input stream");
        }

        this.response = response;
        return reader;
    }
}
