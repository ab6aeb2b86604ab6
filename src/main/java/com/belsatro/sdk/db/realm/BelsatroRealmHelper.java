package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.Realm;

/**
 * The one way to reach the local store. read() runs its body without a write transaction,
 * transaction() inside one (cancelled when the body throws). Managed objects are valid only inside
 * the body, so bodies return copyFromRealm copies.
 * <p>
 * Callbacks run in this order: onResult(result) and onSuccess() when the body finished, or
 * onError(throwable) when it threw; then onAfterTransaction(success) either way. Each setter
 * replaces the earlier listener of its kind, so one helper can be set up and run again.
 */
public class BelsatroRealmHelper<T> {

    private static final String TAG = "BelsatroRealmHelper";

    private final RealmFunction<T> body;
    private final boolean write;

    private BelsatroResultListener<T> onResultListener;
    private Runnable onSuccessListener;
    private OnErrorListener onErrorListener;
    private OnAfterTransactionListener onAfterTransactionListener;

    private BelsatroRealmHelper(RealmFunction<T> body, boolean write) {
        this.body = body;
        this.write = write;
    }

    // The varargs forms take bodies that return nothing; javac tries them only when no value
    // lambda fits, so expression lambdas that return a value pick the RealmFunction form.
    public static <T> BelsatroRealmHelper<T> read(RealmFunction<T> body) {
        return new BelsatroRealmHelper<>(body, false);
    }

    public static <T> BelsatroRealmHelper<T> read(RealmRunnable... bodies) {
        return new BelsatroRealmHelper<>(toFunction(bodies), false);
    }

    public static <T> BelsatroRealmHelper<T> transaction(RealmFunction<T> body) {
        return new BelsatroRealmHelper<>(body, true);
    }

    public static <T> BelsatroRealmHelper<T> transaction(RealmRunnable... bodies) {
        return new BelsatroRealmHelper<>(toFunction(bodies), true);
    }

    private static <T> RealmFunction<T> toFunction(RealmRunnable[] bodies) {
        return realm -> {
            for (RealmRunnable runnable : bodies) {
                runnable.run(realm);
            }
            return null;
        };
    }

    public BelsatroRealmHelper<T> onResult(BelsatroResultListener<T> onResultListener) {
        this.onResultListener = onResultListener;
        return this;
    }

    public BelsatroRealmHelper<T> onSuccess(Runnable onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
        return this;
    }

    public BelsatroRealmHelper<T> onError(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        return this;
    }

    public BelsatroRealmHelper<T> onAfterTransaction(OnAfterTransactionListener onAfterTransactionListener) {
        this.onAfterTransactionListener = onAfterTransactionListener;
        return this;
    }

    /**
     * Runs the body and then the callbacks on the calling thread.
     */
    public void runTransactionSync() {
        Outcome<T> outcome = execute();
        deliver(outcome);
    }

    /**
     * Runs the body on a worker thread and the callbacks on the UI thread.
     */
    public void runTransactionAsync() {
        BelsatroWorkService.execute(() -> {
            Outcome<T> outcome = execute();
            BelsatroWorkService.runOnUiThread(() -> deliver(outcome));
        });
    }

    /**
     * Runs the body on the calling thread and returns its result, or null when it threw. Only
     * onError is called.
     */
    public T getData() {
        Outcome<T> outcome = execute();
        if (outcome.error != null && onErrorListener != null) {
            onErrorListener.onError(outcome.error);
        }
        return outcome.result;
    }

    private Outcome<T> execute() {
        Outcome<T> outcome = new Outcome<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            if (write) {
                realm.beginTransaction();
            }
            outcome.result = body.run(realm);
            if (write) {
                realm.commitTransaction();
            }
        } catch (RuntimeException e) {
            QLog.w(e, TAG, write ? "Transaction failed" : "Read failed");
            outcome.result = null;
            outcome.error = e;
        } finally {
            // Cancels a transaction the body left open by throwing.
            realm.close();
        }
        return outcome;
    }

    private void deliver(Outcome<T> outcome) {
        boolean success = outcome.error == null;
        if (success) {
            if (onResultListener != null) {
                onResultListener.onResult(outcome.result);
            }
            if (onSuccessListener != null) {
                onSuccessListener.run();
            }
        } else if (onErrorListener != null) {
            onErrorListener.onError(outcome.error);
        }
        if (onAfterTransactionListener != null) {
            onAfterTransactionListener.onAfterTransaction(success);
        }
    }

    private static final class Outcome<T> {
        T result;
        Throwable error;
    }

    public interface RealmFunction<T> {
        T run(Realm realm);
    }

    public interface RealmRunnable {
        void run(Realm realm);
    }

    public interface OnErrorListener {
        void onError(Throwable throwable);
    }

    public interface OnAfterTransactionListener {
        void onAfterTransaction(boolean success);
    }
}
