/*
 * A generic loader that delivers one value of type T to listener callbacks, first from the local
 * Realm and, when that is missing or stale, from the server. load() runs the local read
 * asynchronously, decides whether the result is fresh, and otherwise fires the request, following
 * any next-page chain to its end. It then rereads the local store once with requests disabled so
 * the cycle ends. The shared data field carries the read result from the onResult callback to
 * onAfterTransaction.
 */
package com.belsatro.sdk;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.NextPageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class BelsatroSdkHelper<T> extends BelsatroLogService {

    // When makeRequest is true a missing or stale result triggers the server. When it is false,
    // used only after a request has finished, whatever the store holds is delivered so no second
    // request can start.
    private void internalLoad(boolean makeRequest) {
        dataTransaction
                .onResult(result -> {
                    data = result;
                })
                .onAfterTransaction(taskSuccess -> {
                    // Local data is usable only when present and neither it nor any collection element is stale
                    boolean update;
                    // A fresh DataUpdateInterface object skips this branch and reaches the final
                    // else, where being non-null makes it usable.
                    if (data instanceof DataUpdateInterface && BelsatroUtil.time().shouldUpdate(TAG, ((DataUpdateInterface) data).getInternalUpdateTime(), updateInterval)) {
                        update = false;
                    } else if (data instanceof Collection) {
                        // An empty collection has no stale element, so it counts as fresh and is
                        // delivered as is.
                        update = !shouldUpdateCollection((Collection<?>) data);
                    } else {
                        update = data != null;
                    }

                    if (update) {
                        internalOnDataReady(data);
                    } else if (makeRequest) {
                        if (onLoadingStarted != null) {
                            BelsatroWorkService.runOnUiThread(() -> {
                                onLoadingStarted.onLoadingStarted();
                            });
                        }
                        makeRequest();
                    } else {
                        // Null or stale data is still delivered here, because this reload comes
                        // after the server request has finished.
                        internalOnDataReady(data);
                    }
                })
                .onError(throwable -> {
                    w(throwable, "Error");
                    internalOnError(-1, "Error loading local data");
                });

        dataTransaction.runTransactionAsync();
    }

    private void internalOnDataReady(T data) {
        if (onDataListener != null) {
            if (data != null) {
                d("internalOnDataReady(%s)", data.getClass().getSimpleName());
            } else {
                d("internalOnDataReady(null)");
            }
            // The listener always runs on the UI thread, while the decision to call it is made in
            // the transaction callback.
            BelsatroWorkService.runOnUiThread(() -> {
                onDataListener.onData(data);
            });
        }
    }

    // Listeners are called on the current thread, not posted to the UI thread, and onData gets
    // null before onError fires.
    private void internalOnError(int error, String msg) {
        if (onDataListener != null) {
            onDataListener.onData(null);
        }
        if (onErrorListener != null) {
            onErrorListener.onError(error, msg);
        }
    }

    // Without a request the caller gets the server error message even though no call was made.
    private void makeRequest() {
        if (request != null) {
            performRecursiveRequest(request);
        } else {
            internalOnError(-1, StringFormatter.format("Error getting for key[", key, "] from server"));
        }
    }

    // Chains pages before reloading. If page A names B and B names C, C's success finds an empty
    // next key and reloads the local data once. The request inside the lambdas is the current
    // page, not the field.
    private void performRecursiveRequest(final BaseBelsatroRequest<?, ?> request) {
        if (request == null) {
            return;
        }
        request
                .setOnSuccessListener(() -> {
                    d("onSuccess: %s", request.getRequestID());
                    if (request instanceof NextPageRequest) {
                        NextPageRequest nextPageRequest = (NextPageRequest) request;
                        String key = nextPageRequest.getNextPageKey();
                        if (!CTextUtils.isEmpty(key)) {
                            d("performRecursiveRequest() next[%s]", key);
                            performRecursiveRequest(nextPageRequest.createNextPageRequest(key));
                            return;
                        }
                    }

                    // A reload without a request, so the local data is delivered even if the
                    // server left it unchanged.
                    internalLoad(false);
                })
                .setOnErrorListener(i -> {
                    w("onError: %s", request.getRequestID());
                    // An error on any page stops the chain and passes that request's code through.
                    internalOnError(i, StringFormatter.format("Error getting for key[", key, "] from server"));
                })
                .runRequest();
    }

    // Returns true at the first stale element. Elements that do not implement DataUpdateInterface
    // never count as stale.
    private boolean shouldUpdateCollection(Collection<?> data) {
        for (Object object : data) {
            if (object instanceof DataUpdateInterface && BelsatroUtil.time().shouldUpdate(TAG, ((DataUpdateInterface) object).getInternalUpdateTime(), updateInterval)) {
                return true;
            }
        }
        return false;
    }

    private BelsatroSdkHelper.OnErrorListener onErrorListener;
    private BelsatroSdkHelper.OnDataListener<T> onDataListener;
    private BelsatroSdkHelper.OnLoadingStarted onLoadingStarted;
    // The default of 15 minutes, or 900,000 ms, applies only where a builder does not set its own
    // interval.
    private long updateInterval = TimeUnit.MINUTES.toMillis(15);

    // These three fields are set by the BelsatroSDK factory methods.
    BelsatroRealmHelper<T> dataTransaction;
    BaseBelsatroRequest<?, ?> request;
    String key;
    private T data;

    // Reads synchronously with no staleness check and posts the result, even null, to the
    // listener. On null it also starts the request, whose success reload calls the listener a
    // second time.
    public T getData() {
        final T result = dataTransaction
                .onError(throwable -> internalOnError(-1, "Error reading data from local database"))
                .getData();

        if (onDataListener != null) {
            BelsatroWorkService.runOnUiThread(() -> {
                onDataListener.onData(result);
            });
        }

        if (result == null) {
            makeRequest();
        }
        return result;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void load() {
        internalLoad(true);
    }

    // Setters return this so the listeners can be chained before load().
    public BelsatroSdkHelper<T> onData(BelsatroSdkHelper.OnDataListener<T> onDataListener) {
        this.onDataListener = onDataListener;
        return this;
    }

    public BelsatroSdkHelper<T> onError(BelsatroSdkHelper.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        return this;
    }

    public BelsatroSdkHelper<T> onLoadingStarted(BelsatroSdkHelper.OnLoadingStarted onLoadingStarted) {
        this.onLoadingStarted = onLoadingStarted;
        return this;
    }

    public BelsatroSdkHelper<T> setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        return this;
    }

    // Receives null both for absent data and on every error path.
    public interface OnDataListener<Data> {
        void onData(Data data);
    }

    public interface OnErrorListener {
        void onError(int error, String message);
    }

    public interface OnLoadingStarted {
        void onLoadingStarted();
    }
}
