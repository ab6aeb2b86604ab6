/*
 * Runs web commands on five pooled worker threads. A single init thread decides, for each command,
 * whether to skip it, stack it or execute it. A command is skipped when its request ID is already
 * in flight, and it gets that request's result later. It is stacked while any request is ongoing,
 * and otherwise executed. Each execution counts the request as ongoing, performs the OkHttp call,
 * and maps the outcome to an HTTP status or a negative error code. It then posts the after-request
 * callbacks to the UI thread, pops a stacked command, and runs or fails the chained command. init
 * must be called once before getInstance.
 */
package com.belsatro.sdk.service.web.ok;

import android.net.TrafficStats;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * OkWeb controller class for managing, queuing and stacking web commands.
 */

public final class OkWeb extends BelsatroLogService {

	/**
	 * HTTP status codes; the negative codes below are reported instead when no HTTP response
	 * arrives.
	 */
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int GONE = 410;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int GATEWAY_TIMEOUT = 504;

	public static final int OK = 200;

	/**
	 * Error code for unknown error
	 */
	public static final int UNKNOWN_ERROR = -1;

	/**
	 * Error code for host lookup error
	 */
	public static final int ERROR_HOST_LOOKUP = -2;

	/**
	 * Error code for socket time out errors.
	 */
	public static final int SOCKET_TIMEOUT = -4;

	/**
	 * Error code for connection errors.
	 */
	public static final int ERROR_CONNECT = -6;

	/**
	 * Error code for time out errors.
	 */
	public static final int ERROR_TIMEOUT = -8;

	private static final String TAG = "OkWeb";
	/**
	 * Passed to TrafficStats so socket traffic from the worker threads is counted under this tag.
	 */
	private static final int OK_WEB_SOCKET_TAG_ID = 200;

	private static OkWeb instance;

	/**
	 * The single thread makes the skip, stack or execute decisions in submission order, so
	 * consecutive runCommand calls see each other's ongoing counts.
	 */
	private final ExecutorService initThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("OkWebInit", true));
	private final Stack<WebCommand> commandStack = new Stack<>();
	/**
	 * Ongoing count per request ID; an ID is removed once its count reaches zero.
	 */
	private final Map<String, Integer> ongoingRequests = new HashMap<>();
	private final Map<String, List<WebCommand>> skippedRequestMap = new HashMap<>();
	/**
	 * Total in flight across all IDs, guarded by the ongoingRequests monitor; stacking and popping
	 * consult this rather than the per-ID counts.
	 */
	private int ongoingRequestCount = 0;

	private final ExecutorService threadPool = Executors.newFixedThreadPool(5
			, new NamedThreadFactory(TAG));

	private OkHttpClient client;

	/**
	 * The default client has a 30 second read timeout; setBasicAuth replaces it.
	 */
	private OkWeb() {
		client = new OkHttpClient.Builder()
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
	}

	private void addOngoingRequest(WebCommand command)
	{
		String requestID = command.getRequestID();

		// The map's monitor also guards ongoingRequestCount.
		synchronized (ongoingRequests) {
			ongoingRequestCount++;

			int count = 1;
			Integer ongoingCount;

			// The first command for an ID stores 1; a second concurrent one with the same ID
			// stores 2, and the total rises likewise.
			if(ongoingRequests.containsKey(requestID)
					&& ((ongoingCount = ongoingRequests.get(requestID)) != null)) {
				count = ongoingCount + 1;
			}

			d("[%s]ongoingRequests: %s", requestID, count);

			ongoingRequests.put(requestID, count);
		}
	}

	private void addSkippedRequest(WebCommand command)
	{
		synchronized (skippedRequestMap) {
			// Skipped commands accumulate per ID until internalOnAfterRequest removes the list
			// when that ID's request finishes.
			List<WebCommand> outstandingSkippedList = skippedRequestMap.get(command.getRequestID());

			if (outstandingSkippedList == null) {
				outstandingSkippedList = new ArrayList<>();
			}

			outstandingSkippedList.add(command);
			skippedRequestMap.put(command.getRequestID(), outstandingSkippedList);
		}
	}

	private void endOngoingRequest(String requestID) {
		synchronized (ongoingRequests) {
			// Clamped so an end without a matching add cannot drive the total negative.
			if(--ongoingRequestCount < 0) {
				ongoingRequestCount = 0;
			}
			if (ongoingRequests.containsKey(requestID)) {
				Integer integer = ongoingRequests.get(requestID);

				int count = integer != null ? integer : 0;

				// Example: the ID holds 2; it becomes 1 and is stored back. A later end takes it
				// to 0 and removes the key.
				if (--count <= 0) {
					ongoingRequests.remove(requestID);
				} else {
					ongoingRequests.put(requestID, count);
				}
				d("[%s]ongoingRequests: %s", requestID, count);
			} else {
				d("[%s]ongoingRequests: NONE", requestID);
			}
		}
	}

	private void executeCommand(WebCommand command) {
		log(0, "Command[%s] execution started, ID[%s]"
				, command.getClass().getSimpleName()
				, command.getRequestID());

		// Pre processing.
		BelsatroWorkService.runOnUiThread(() -> {
			command.onBeforeRequest();
		});

		// Do the run.
		addOngoingRequest(command);

		threadPool.execute(() -> {
			String requestID = command.getRequestID();

			TrafficStats.setThreadStatsTag(OK_WEB_SOCKET_TAG_ID);

			// The worker thread is renamed to the request ID, which labels it while the call runs.
			Thread.currentThread().setName(requestID);

			long startTime = System.currentTimeMillis();

			Response response;
			boolean isSuccessful = false;
			int errorCode = UNKNOWN_ERROR;
			Request request = command.makeRequest();

			Call call = client.newCall(request);

			try
			{
				d("runCommand[%s]: %s", command.getRequestID(), request.url());

				// Runs the call synchronously on this worker thread through the Firebase
				// Performance wrapper, which records the network metrics.
				response = FirebasePerfOkHttpClient.execute(call);

				// OkHttp reports success for 2xx codes; errorCode keeps the HTTP status even on
				// success.
				isSuccessful = response.isSuccessful();

				errorCode = response.code();

				// An IOException thrown from onResponse is caught below, so that command also
				// receives onFailure.
				command.onResponse(call, response);
			}
			catch (SocketTimeoutException ste)
			{
				// SocketTimeoutException is an IOException, so this catch must come before the
				// general one to yield SOCKET_TIMEOUT instead of ERROR_CONNECT.
				w(ste, "SockedTimeoutException error making request[%s]", command.getRequestID());

				errorCode = SOCKET_TIMEOUT;
				isSuccessful = false;

				command.onFailure(call, ste);
			}
			catch(IOException ioe)
			{
				command.onFailure(call, ioe);

				errorCode = ioe instanceof UnknownHostException ? ERROR_HOST_LOOKUP : ERROR_CONNECT;
				isSuccessful = false;
			}
			catch(Exception ex)
			{
				w(ex, "Unexpected error making request[%s]", command.getRequestID());

				// Other exceptions are wrapped because the Callback failure method accepts only
				// IOException.
				command.onFailure(call, new IOException("Unexpected error making Request[" + command.getRequestID() + "]"));

				errorCode = UNKNOWN_ERROR;
				isSuccessful = false;
			}

			// Ended before popCommand so the pop sees the decremented total.
			endOngoingRequest(requestID);

			String timeTaken = BelsatroUtil.time().logTimeFrom(startTime);

			log(3, "Command[%s] execution ended, ID[%s] total time[%s]"
					, command.getClass().getSimpleName()
					, command.getRequestID()
					, timeTaken);

			internalOnAfterRequest(command, isSuccessful, errorCode);

			popCommand();

			WebCommand chainedCommand = command.getChainedCommand();

			// On success the chained command goes back through runCommand. Otherwise every command
			// in the chain gets onAfterRequest(false) with this error code and sends no request.
			if(chainedCommand != null)
			{
				if(isSuccessful) {
					runCommand(chainedCommand);
				} else {
					notifyFailuresRecursively(chainedCommand, errorCode);
				}
			}
		});
	}

	/**
	 * Throws until init has run.
	 */
	public static OkWeb getInstance() {
		if (instance == null) {
			throw new IllegalStateException(TAG + " has not been initialized");
		}

		return instance;
	}

	/**
	 * A second call throws rather than replacing the instance.
	 */
	public static void init()
	{
		if (instance != null) {
			throw new IllegalStateException(TAG + " is already initialized");
		}

		instance = new OkWeb();
	}

	private void internalOnAfterRequest(WebCommand command, boolean success, int errorCode) {

		final List<WebCommand> skippedCommands;

		synchronized (skippedRequestMap) {
			// Removed under the lock, so commands skipped for this ID afterwards start a new list.
			skippedCommands = skippedRequestMap.remove(command.getRequestID());
		}

		// Skipped commands are notified before the finished command itself, all on the UI thread.
		BelsatroWorkService.runOnUiThread(() -> {
			notifySkippedSuccess(skippedCommands, success, errorCode);
			command.onAfterRequest(success);
		});
	}

	/** Return true if command was stacked, false otherwise. */
	private boolean internalStackCommand(final WebCommand command)
	{
		if(command == null) {
			w("Can't stack! Command is null!");
			return false;
		}
		boolean shouldStack;
		synchronized (ongoingRequests) {
			// Stacking is possible only while at least one request of any ID is in flight.
			shouldStack = ongoingRequestCount > 0;
		}

		if(shouldStack) {
			log(0, "Stacking command[%s] with ID[%s]"
					, command.getClass().getSimpleName()
					, command.getRequestID());

			commandStack.add(command);
			return true;
		}
		return false;
	}

	private void log(int level, String message, Object... args)
	{
		QLog.log(null, TAG, message, level, getDebug(), args);
	}

	private void notifyFailuresRecursively(WebCommand command, int errorCode) {
		if(command == null) {
			return;
		}
		// Walks the chain recursively, so a chain of three commands yields three failure
		// notifications.
		internalOnAfterRequest(command, false, errorCode);

		notifyFailuresRecursively(command.getChainedCommand(), errorCode);
	}

	/** Passes the result of the finished request on to the commands that were skipped while it was ongoing. */
	private void notifySkippedSuccess(List<WebCommand> skippedList
			, boolean success
			, int errorCode) {
		if(skippedList == null) {
			return;
		}
		for (WebCommand skippedCommand : skippedList) {
			// Only OkCommand instances get internalOnSuccess or internalOnError, with a null
			// response; every skipped command gets onAfterRequest.
			if(skippedCommand instanceof OkCommand) {
				if(success) {
					((OkCommand) skippedCommand).internalOnSuccess(errorCode, null);
				}
				else {
					((OkCommand) skippedCommand).internalOnError(errorCode, null);
				}
			}
			skippedCommand.onAfterRequest(success);
		}
	}

	private void popCommand()
	{
		WebCommand command = null;

		int currentCount;

		synchronized (ongoingRequests) {
			currentCount = ongoingRequestCount;
		}

		// Example: with two requests in flight, the first to finish leaves 1 and does not pop. The
		// second leaves 0 and pops.
		if (currentCount > 0) {
			d("Won't pop, %d request still ongoing", currentCount);
		} else {
			synchronized (commandStack) {
				if(!commandStack.isEmpty())
				{
					// The stack is LIFO, so the most recently stacked command runs first.
					command = commandStack.pop();

					if(command != null) {
						d("Popping command[%s]", command.getRequestID());
					}
				}
			}
		}

		if(command != null)
		{
			// Re-enters through runCommand, so the popped command is checked again and may be
			// skipped or stacked anew.
			runCommand(command);
		}
	}

	public OkHttpClient getClient() {
		return client;
	}

	/**
	 * Returns 0 for an ID that is not in flight.
	 */
	public int getOngoingRequestCount(String requestID)
	{
		synchronized (ongoingRequests) {
			Integer integer = ongoingRequests.get(requestID);

			return integer != null ? integer : 0;
		}
	}

	public boolean isRequestOngoing(WebCommand command) {
		return isRequestOngoing(command.getRequestID());
	}

	public void runCommand(WebCommand command) {
		if(command == null) {
			return;
		}
		initThread.execute(() -> {

			String requestID = command.getRequestID();

			// The skip check comes before stacking, so a duplicate ID is never stacked while its
			// request is ongoing.
			if (command.shouldSkipIfAlreadyOngoing()
					&& isRequestOngoing(requestID)) {
				d("Command[%s] already ongoing and shouldSkipIfAlreadyOngoing[%s]"
						, requestID
						, command.shouldSkipIfAlreadyOngoing());
				addSkippedRequest(command);
				// Also pops after skipping or stacking, so a stacked command can start if nothing
				// is in flight by now.
				popCommand();
			} else if (command.shouldStack() && internalStackCommand(command)) {
				popCommand();
			} else {
				executeCommand(command);
			}
		});
	}

	/**
	 * Replaces the client with a 20 second read timeout; only calls created afterwards use it.
	 */
	public void setBasicAuth(String user, String pass)
	{
		client = new OkHttpClient.Builder()
				.readTimeout(20, TimeUnit.SECONDS)
				.authenticator(new BasicAuthenticator(user, pass))
				.build();
	}

	public boolean isRequestOngoing(String requestID) {
		return getOngoingRequestCount(requestID) > 0;
	}

	public static class BasicAuthenticator implements Authenticator {

		private final String name;
		private final String password;

		public BasicAuthenticator(String name, String password) {
			this.name = name;
			this.password = password;
		}

		@Override
		public Request authenticate(Route route, Response response) {
			// OkHttp calls this on an authentication challenge; the returned request retries the
			// original with a Basic Authorization header.
			String credential = Credentials.basic(name, password);
			return response.request().newBuilder()
					.header("Authorization", credential)
					.build();
		}
	}
}
