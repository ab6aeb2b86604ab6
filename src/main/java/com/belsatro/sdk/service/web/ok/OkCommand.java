/*
 * Runs one HTTP call as its own OkHttp Callback and turns the outcome into typed results and
 * UI-thread notifications. onResponse picks the success or error handler by
 * response.isSuccessful() and passes the parsed value to the subclass's handleSuccessResult or
 * handleErrorResult on the callback thread. It then posts the listener and the abstract onSuccess
 * or onError through BelsatroWorkService.runOnUiThread. Transport failures arrive in onFailure and
 * take the error path with a negative code and no response. Both handlers are closed at the end of
 * every onResponse, so a parsed result that holds a stream has to be consumed inside
 * handleSuccessResult or handleErrorResult.
 */
package com.belsatro.sdk.service.web.ok;

import android.text.TextUtils;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;

public abstract class OkCommand<S, F> extends BelsatroLogService implements WebCommand, Callback {

    /**
     * These codes are negative, so they cannot collide with HTTP status codes, which are all
     * positive: -2 marks any IOException and -504 a socket timeout.
     */
    public static final int FAILURE_ERROR = -2;
    public static final int INTERNAL_TIMEOUT = -504;

    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json");
    public static final MediaType MEDIA_TYPE_FILE = MediaType.get("application/octet-stream");

    protected final String requestID;
    protected OkCommand.OnSuccessListener onSuccess;
    protected OkCommand.OnErrorListener onError;
    protected OkCommand.OnAfterRequestListener onAfterRequest;
    protected final OkResponseHandler<S> successResponseHandler;
    protected final OkResponseHandler<F> errorResponseHandler;
    protected WebCommand chainedCommand;

    /**
     * These flags are only stored here and reported through shouldSkipIfAlreadyOngoing and
     * shouldStack; whatever runs the command decides what they mean.
     */
    private boolean shouldSkipIfAlreadyOngoing = false;
    private boolean shouldStack = false;
    /**
     * Holds the last response seen by onResponse; it stays null after onFailure, and its body may
     * already be closed by the handlers.
     */
    private Response response;

    public OkCommand(OkResponseHandler<S> successResponseHandler, OkResponseHandler<F> errorResponseHandler) {
        // to allow extending this one more level
        String simpleName = this.getClass().getSimpleName();
        // Anonymous subclasses have an empty simple name, so the direct superclass's name is used
        // instead; for example, new MyCommand(h1, h2) { ... } gets the ID "MyCommand".
        if (TextUtils.isEmpty(simpleName)) {
            Class<?> superClass = this.getClass().getSuperclass();
            if (superClass != null) {
                simpleName = superClass.getSimpleName();
            }
        }
        this.requestID = simpleName;
        this.successResponseHandler = successResponseHandler;
        this.errorResponseHandler = errorResponseHandler;
    }

    /**
     * The given tag serves both as the logging tag and as the request ID.
     */
    public OkCommand(String tag, OkResponseHandler<S> successResponseHandler, OkResponseHandler<F> errorResponseHandler) {
        super(tag);
        this.requestID = tag;
        this.successResponseHandler = successResponseHandler;
        this.errorResponseHandler = errorResponseHandler;
    }

    @Override
    public WebCommand getChainedCommand() {
        return chainedCommand;
    }

    @Override
    public String getRequestID() {
        return requestID;
    }

    public Response getResponse() {
        return response;
    }

    public F handleErrorResponse(Response response) {
        return errorResponseHandler.handleResponse(response);
    }

    public S handleSuccessResponse(Response response) {
        return successResponseHandler.handleResponse(response);
    }

    /**
     * The listener gets only the code, while the subclass's onError also gets the response, which
     * is null for transport failures; the listener runs first.
     */
    public void internalOnError(final int error_code, Response response) {
        BelsatroWorkService.runOnUiThread(() -> {
            if (onError != null) {
                onError.onError(error_code);
            }
            onError(error_code, response);
        });
    }

    public void internalOnSuccess(final int code, Response response) {
        BelsatroWorkService.runOnUiThread(() -> {
            if (onSuccess != null) {
                onSuccess.onSuccess();
            }
            onSuccess(code, response);
        });
    }

    @Override
    public void onAfterRequest(boolean success) {
        if (onAfterRequest != null) {
            onAfterRequest.onAfterRequest(success);
        }
    }

    /**
     * A read timeout throws SocketTimeoutException, so the code becomes -504; a refused connection
     * is a plain IOException and gives -2.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        w(e, "Failure to perform request");
        int error_code = FAILURE_ERROR;
        if (e instanceof SocketTimeoutException) {
            error_code = INTERNAL_TIMEOUT;
        }
        internalOnError(error_code, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        this.response = response;
        int code = response.code();
        long start, delta;
        S successResult;
        // isSuccessful covers codes 200 to 299, so a 204 takes this branch, while a 304 or 404
        // goes to the error handler.
        if (response.isSuccessful()) {
            // The result may be null, for example when the JSON handler fails to parse, and
            // handleSuccessResult then receives null.
            successResult = handleSuccessResponse(response);

            // The timing covers only the subclass's result handling, not the parsing above.
            start = System.currentTimeMillis();
            handleSuccessResult(code, successResult);
            delta = System.currentTimeMillis() - start;
            d("handleSuccessResult[%sms]", delta);
            i("[%d]success: %s", code, successResult != null? successResult.toString() : "null");
            internalOnSuccess(code, response);
        }
        else {
            F errorResult = handleErrorResponse(response);

            start = System.currentTimeMillis();
            handleErrorResult(code, errorResult);
            delta = System.currentTimeMillis() - start;
            d("handleErrorResult[%sms]", delta);

            w("internalOnError[%d]url[%s]", code, response.request().url().toString());
            internalOnError(code, response);
        }
        // Both handlers are closed whichever branch ran. This happens on the callback thread after
        // onSuccess or onError were only posted, so those may see a closed body.
        successResponseHandler.closeOpenResources();
        errorResponseHandler.closeOpenResources();
    }

    public abstract void onError(int code, Response response);

    public abstract void onSuccess(int code, Response response);

    public abstract void handleErrorResult(int code, F result);

    public abstract void handleSuccessResult(int code, S result);

    public abstract void runRequest();

    public OkCommand<S, F> setOnErrorListener(OkCommand.OnErrorListener onError) {
        this.onError = onError;
        return this;
    }

    public OkCommand<S, F> setOnSuccessListener(OkCommand.OnSuccessListener onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public OkCommand<S, F> setOnAfterRequestListener(OkCommand.OnAfterRequestListener onAfterRequest) {
        this.onAfterRequest = onAfterRequest;
        return this;
    }

    /**
     * Returns the command passed in rather than this, so the caller gets the next link of the
     * chain.
     */
    public WebCommand setChainedCommand(WebCommand chainedCommand) {
        this.chainedCommand = chainedCommand;
        return chainedCommand;
    }

    /**
     * Keeps both handlers' log output in step with the command's.
     */
    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);
        successResponseHandler.setDebug(debug);
        errorResponseHandler.setDebug(debug);
    }

    public void setShouldSkipIfAlreadyOngoing(boolean shouldSkipIfAlreadyOngoing) {
        this.shouldSkipIfAlreadyOngoing = shouldSkipIfAlreadyOngoing;
    }

    public void setShouldStack(boolean shouldStack) {
        this.shouldStack = shouldStack;
    }

    @Override
    public boolean shouldSkipIfAlreadyOngoing() {
        return shouldSkipIfAlreadyOngoing;
    }

    @Override
    public boolean shouldStack() {
        return shouldStack;
    }

    public interface OnSuccessListener {
        void onSuccess();
    }

    public interface OnErrorListener {
        void onError(int error_code);
    }

    public interface OnAfterRequestListener {
        void onAfterRequest(boolean success);
    }
}
