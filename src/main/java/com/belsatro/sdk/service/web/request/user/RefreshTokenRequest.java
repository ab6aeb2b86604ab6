/*
 * Exchanges the stored refresh token for new tokens. It posts an empty body to the refresh URL,
 * with the user key as the u argument and the refresh token in a header. It then stores the new
 * access and refresh tokens from the response. A 401 response logs the user out.
 */
package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class RefreshTokenRequest extends BaseBelsatroRequest<JsonReader, Response> {

    public RefreshTokenRequest() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setShouldSkipIfAlreadyOngoing(true);
        setDeviceTokenUsed(true);
    }

    @Override
    public void setupRequest(Request.Builder request) {
        HashMap<String, String> argMap = new HashMap<>();
        argMap.put("u", BelsatroSettings.user().getMyUserKey());

        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_refresh_token), argMap);

        String refreshToken = BelsatroSettings.user().getRefreshToken();
        // The header is left out when no refresh token is stored, and the request is still sent.
        if(!CTextUtils.isEmpty(refreshToken)) {
            request.header("Belsatro-Refresh-Token", refreshToken);
        }

        // OkHttp requires a body for POST, so an empty byte array is sent.
        RequestBody body = RequestBody.create(new byte[0]);
        request.url(url).post(body);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        if(result == null) {
            return;
        }
        JsonObject jsonObject = BelsatroUtil.api().readJsonObject(result);
        if(jsonObject == null) return;
        String accessToken = jsonObject.get("access_token").getAsString();
        // An empty access token leaves both stored tokens unchanged. Only a non-empty one replaces
        // them, together with the returned refresh token.
        if(CTextUtils.isEmpty(accessToken)) return;
        BelsatroSettings.user().setAccessToken(accessToken);
        BelsatroSettings.user().setRefreshToken(jsonObject.get("refresh_token").getAsString());
    }

    @Override
    public void handleErrorResult(final int statusCode, Response errorResult) {
        // Only 401 logs out; other errors leave the session and tokens as they were.
        if(statusCode == OkWeb.UNAUTHORIZED) {
            BelsatroSettings.user().logout();
        }
    }

    @Override
    public void onSuccess(int statusCode, Response result) {
    }

}
