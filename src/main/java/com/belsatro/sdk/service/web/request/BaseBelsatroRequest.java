/*
 * Base for requests that run through OkWeb. makeRequest sets gzip and user-agent headers, then an
 * optional bearer token and an optional device token, before subclasses add the rest in
 * setupRequest. The flags must therefore be set before the command runs. A 401 error logs out a
 * non-anonymous user before the usual error handling. runRequest submits the command to the OkWeb
 * singleton, which must already be initialized.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.CTextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseBelsatroRequest<Success, Failure> extends OkCommand<Success, Failure> {

	/**
	 * Query param name used for timestamps.
	 */
	protected static final String TIMESTAMP_QUERY_PARAM = "timestamp";

	protected final BelsatroEventService es = BelsatroEventService.getInstance();

	private boolean isDeviceTokenUsed = false;
	private boolean isAuthEnabled = false;

	public BaseBelsatroRequest(OkResponseHandler<Success> successResponseHandler
			, OkResponseHandler<Failure> errorResponseHandler)
	{
		super(successResponseHandler, errorResponseHandler);
	}

	public BaseBelsatroRequest(String requestID
			, OkResponseHandler<Success> successResponseHandler
			, OkResponseHandler<Failure> errorResponseHandler)
	{
		super(requestID, successResponseHandler, errorResponseHandler);
	}

	@Override
	public void internalOnError(int code, Response response)
	{
		// A 401 logs out a signed-in user.
		if(code == OkWeb.UNAUTHORIZED && !BelsatroSettings.user().isAnonymous()) {
			BelsatroSettings.user().logout();
		}
		super.internalOnError(code, response);
	}

	/**
	 * Final, so subclasses cannot change success handling.
	 */
	@Override
	public final void internalOnSuccess(int code, Response response)
	{
		super.internalOnSuccess(code, response);
	}

	@Override
	public Request makeRequest()
	{
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.header("Accept-Encoding", "gzip");
		requestBuilder.header("User-Agent", BelsatroSettings.config().getUserAgent());

		if(isAuthEnabled) {
			// The token is read at request-building time, so a token refreshed before the run is
			// picked up.
			requestBuilder.header("Authorization"
					, "Bearer " + BelsatroSettings.user().getAccessToken());
		}

		if(isDeviceTokenUsed) {
			String deviceToken = BelsatroSettings.user().getDeviceToken();
			// When the device token is empty the header is left out entirely.
			if(!CTextUtils.isEmpty(deviceToken)) {
				requestBuilder.header("Belsatro-Device-Token", deviceToken);
			}
		}

		// Runs last, so a subclass can override the common headers set above.
		setupRequest(requestBuilder);

		return requestBuilder.build();
	}

	@Override
	public void onAfterRequest(boolean success)
	{
		super.onAfterRequest(success);
	}

	@Override
	public void onBeforeRequest()
	{
	}

	@Override
	public void onError(int errorCode, Response e) { }

	@Override
	public void onSuccess(int statusCode, Response response) { }

	@Override
	public void runRequest()
	{
		OkWeb.getInstance().runCommand(this);
	}

	public void setAuthEnabled(boolean enabled)
	{
		this.isAuthEnabled = enabled;
	}

	public void setDeviceTokenUsed(boolean used)
	{
		this.isDeviceTokenUsed = used;
	}

	public abstract void setupRequest(Request.Builder requestBuilder);

	/**
	 * URLEncoder form-encodes spaces as plus signs; for example, "a b+c" becomes "a+b%2Bc", then
	 * "a%20b%2Bc". Literal plus signs are already escaped as %2B, so they are unaffected.
	 */
	public String urlEncode(String string) {
		try {
			string = URLEncoder.encode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
			w(e,"Problem performing url encoding");
		}
		// encode spaces as %20 instead of + (form scheme.)
		return string.replace("+", "%20");
	}
}
