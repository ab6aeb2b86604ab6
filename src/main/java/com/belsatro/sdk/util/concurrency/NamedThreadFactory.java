/*
 * Builds threads with readable names, either the fixed base name or the base name plus a running
 * counter, and wraps each task so its thread has an Android Looper prepared before the task runs.
 */
package com.belsatro.sdk.util.concurrency;

import android.annotation.SuppressLint;
import android.os.Looper;

import androidx.annotation.WorkerThread;

import com.belsatro.sdk.service.log.QLog;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private static final String TAG = "NamedThreadFactory";
    private final AtomicInteger threadNum;
    private final String name;
    private final boolean single;
    public NamedThreadFactory(String name, boolean single) {
        threadNum = new AtomicInteger(0);
        this.name = name;
        this.single = single;
    }

    public NamedThreadFactory(String name) {
        this(name, false);
    }

    @Override
    @WorkerThread
    @SuppressLint("DefaultLocale")
    public Thread newThread(Runnable runnable) {
        // The AtomicInteger keeps numbers unique across concurrent calls, so names run name-0,
        // name-1 and so on; single mode gives every thread the bare name.
        final String name = this.single ?
                this.name :
                String.format(Locale.ENGLISH, "%s-%d", this.name, threadNum.getAndIncrement());

        QLog.d(TAG, "created new Thread: %s", name);

        // The check runs inside the new thread, because myLooper looks at the thread that calls
        // it.
        Runnable r = () -> {
            // Looper.prepare() throws if the thread already has a Looper
            if (Looper.myLooper() == null) {
                QLog.d(TAG, "[%s] Looper.prepare()", name);
                Looper.prepare();
            }
            runnable.run();
        };

        return new Thread(r, name);
    }
}
