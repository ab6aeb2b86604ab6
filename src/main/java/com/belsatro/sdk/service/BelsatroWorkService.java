package com.belsatro.sdk.service;

import android.os.Handler;
import android.os.Looper;

import com.belsatro.sdk.util.concurrency.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs work on a background pool, delayed work on a scheduler, and UI work through a main-thread
 * Handler.
 */
public final class BelsatroWorkService {

    private static final BelsatroWorkService instance = new BelsatroWorkService();

    private final ExecutorService workPool = Executors.newCachedThreadPool(new NamedThreadFactory("C-Work"));
    private final ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(1, new NamedThreadFactory("C-Delayed"));
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private BelsatroWorkService() {
    }

    public static BelsatroWorkService getInstance() {
        return instance;
    }

    public void postWork(Runnable work) {
        workPool.execute(work);
    }

    public static void execute(Runnable work) {
        instance.postWork(work);
    }

    /**
     * Runs at once when already on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            instance.uiHandler.post(task);
        }
    }

    public static void runOnUiThreadDelayed(Runnable task, long delayMillis) {
        instance.uiHandler.postDelayed(task, delayMillis);
    }

    /**
     * Removes a task posted with runOnUiThreadDelayed that has not run yet; the same Runnable
     * instance must be given.
     */
    public static void cancelDelayedUiTask(Runnable task) {
        instance.uiHandler.removeCallbacks(task);
    }

    public static ScheduledFuture<?> runDelayedAsync(Runnable task, long delayMillis) {
        return instance.scheduledPool.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the UI thread after the delay; while it returns false it is tried again with
     * the delay doubled each time.
     */
    public static void runOnUiThreadWithBackOff(BooleanSupplier task, long delayMillis) {
        runOnUiThreadDelayed(() -> {
            if (!task.getAsBoolean()) {
                runOnUiThreadWithBackOff(task, delayMillis * 2);
            }
        }, delayMillis);
    }
}
