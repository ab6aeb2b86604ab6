/*
 * Checks the URL builder and the server-time codec in BelsatroUtil that requests depend on.
 */
package com.belsatro.sdk.util.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/** Rules every request rests on: how URLs are built and how server times are read and written. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test
    public void urlKeepsAuthorityPathEndsWithSlashAndDropsEmptyQueryValues() {
        Map<String, String> params = new LinkedHashMap<>();
        // Empty and null query values are dropped and the space in "a b" is encoded as %20, so
        // only title remains. The path gains a trailing slash.
        params.put("timestamp", "");
        params.put("next", null);
        params.put("title", "a b");
        assertEquals("http://127.0.0.1:8089/api/article/welcome/?title=a%20b",
                BelsatroUtil.api().makeUrl("http", "127.0.0.1:8089/api", "article/welcome", params));
        // makeApiUrl builds on the configured API base, which gives the same authority and path
        // prefix as the explicit call above.
        assertEquals("http://127.0.0.1:8089/api/shop/purchases/", BelsatroUtil.api().makeApiUrl("shop/purchases"));
    }

    @Test
    public void serverTimeRoundTripsInUtc() {
        TimeUtilEngine time = BelsatroUtil.time();
        assertEquals(Instant.parse("2026-01-02T03:04:05Z").toEpochMilli(), time.parseServerTime("2026-01-02T03:04:05Z").getTime());
        assertEquals("2026-01-02T03:04:05Z", time.formatServerTime(time.parseServerTime("2026-01-02T03:04:05Z")));
        // A time that is not in the server format parses to null rather than throwing.
        assertNull(time.parseServerTime("02.01.2026"));
    }
}
