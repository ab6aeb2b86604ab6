/*
 * Callback contract that OkWeb drives: build the request, receive before, response or failure, and
 * after callbacks, and optionally chain a follow-up command.
 */
package com.belsatro.sdk.service.web.ok;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public interface WebCommand extends Callback {
	WebCommand getChainedCommand();

	String getRequestID();

	Request makeRequest();

	void onAfterRequest(boolean wasSuccessful);

	void onBeforeRequest();

	@Override
	void onFailure(Call call, IOException e);

	@Override
	void onResponse(Call call, Response response) throws IOException;

	/**
	 * OkWeb checks these flags, skip first, before running.
	 */
	boolean shouldSkipIfAlreadyOngoing();

	boolean shouldStack();
}
