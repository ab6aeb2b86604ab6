package com.belsatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.server.ContentServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test side of the host: starts the content server stand-in and runs the app's loopers. */
public final class TestHost {

    private TestHost() {
    }

    /** Starts the server stand-in with its data as first read, and empties the app's store. */
    public static void startServer() {
        ContentServer.start();
        ContentServer.reset();
        BelsatroRealmHelper.transaction(realm -> {
            realm.deleteAll();
        }).runTransactionSync();
    }

    /** Lets the main looper, its delayed tasks and the app's worker threads run until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app has had no web request running for a while, so that every load has been delivered. */
    public static void waitForLoads() {
        okhttp3.Dispatcher web = OkWeb.getInstance().getClient().dispatcher();
        int[] quiet = new int[1];
        waitFor("the loads to end", () -> (quiet[0] = web.runningCallsCount() + web.queuedCallsCount() == 0 ? quiet[0] + 1 : 0) >= 10);
    }

    /** Signs in as the program does on first start: the app data names the provider, which starts anonymous login. */
    public static void signInAnonymously() {
        com.belsatro.sdk.BelsatroSDK.getBelsatroAppData().load();
        waitFor("anonymous login", () -> com.belsatro.sdk.service.settings.BelsatroSettings.user().isLoggedIn());
    }
}
