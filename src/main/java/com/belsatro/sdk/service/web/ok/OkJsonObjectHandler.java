package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONException;
import org.json.JSONObject;

import r6.C_2;
import r6.D_2;
import r6.u_2;

/**
 * Parses the whole body into a JSONObject. The response is held until closeOpenResources.
 */
public class OkJsonObjectHandler extends OkResponseHandler<JSONObject> {

    private C_2 response;

    @Override
    public void closeOpenResources() {
        BelsatroUtil.file().close(response);
    }

    @Override
    public JSONObject handleResponse(C_2 response) {
        this.response = response;
        int code = response.i();
        u_2 url = response.f0().i();
        JSONObject responseJson = null;
        String response_str = null;


        try {
            response_str = BelsatroUtil.api().getResponseString(response);

            // A null body string gives null without a warning.
            if (response_str == null) {
                return null;
            }

            responseJson = new JSONObject(response_str);
            d("jsonHandled[%d][%s]: %s", code, url, responseJson.toString(2));
        } catch (JSONException | NullPointerException e) {
            D_2 responseBody = response.e();
            if (responseBody != null) {
                w(e, "Error loading json! [%s]Body: %s", responseBody.h(), response_str);
            }
        }
        return responseJson;
    }
}
