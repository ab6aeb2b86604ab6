/*
 * Reads the whole body as one string and parses it into a JSONObject, returning null when there is
 * no string or it is not a JSON object. The response is kept so closeOpenResources can close it
 * later.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;

public class OkJsonObjectHandler extends OkResponseHandler<JSONObject> {

    private Response response;

    @Override
    public void closeOpenResources() {
        BelsatroUtil.file().close(response);
    }

    @Override
    public JSONObject handleResponse(Response response) {
        this.response = response;
        int code = response.code();
        HttpUrl url = response.request().url();
        JSONObject responseJson = null;
        String response_str = null;


        try {
            response_str = BelsatroUtil.api().getResponseString(response);

            // Returns before parsing, without a warning, when getResponseString yields null.
            if (response_str == null) {
                return null;
            }

            responseJson = new JSONObject(response_str);
            d("jsonHandled[%d][%s]: %s", code, url, responseJson.toString(2));
        } catch (JSONException | NullPointerException e) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                w(e, "Error loading json! [%s]Body: %s", responseBody.contentType(), response_str);
            }
        }
        return responseJson;
    }
}
