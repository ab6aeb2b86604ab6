package com.belsatro.sdk.service;

import android.os.Handler;
import android.os.Message;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * In-process event bus: every registered callback gets each dispatched message on the main thread.
 */
public final class BelsatroEventService {

    private static final BelsatroEventService instance = new BelsatroEventService();

    private final Set<Handler.Callback> callbacks = new CopyOnWriteArraySet<>();

    private BelsatroEventService() {
    }

    public static BelsatroEventService getInstance() {
        return instance;
    }

    public void addCallback(Handler.Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Handler.Callback callback) {
        callbacks.remove(callback);
    }

    public void dispatchEvent(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        dispatchEvent(msg);
    }

    public void dispatchEvent(Message msg) {
        // Copied because the message may be recycled once it has been handled
        final Message event = Message.obtain(msg);
        BelsatroWorkService.runOnUiThread(() -> {
            for (Handler.Callback callback : callbacks) {
                callback.handleMessage(event);
            }
        });
    }
}
