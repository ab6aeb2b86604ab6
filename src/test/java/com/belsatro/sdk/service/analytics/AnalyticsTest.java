package com.belsatro.sdk.service.analytics;

import android.content.Intent;

import com.belsatro.TestHost;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.settings.BelsatroAnalyticInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** J39: a screen's open and close events reach the sink the app registered. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestHost.startServer();
        BelsatroAnalyticService.setAnalyticInterface(new BelsatroAnalyticInterface() {
            public boolean isAnalyticConsent() {
                return true;
            }

            public void updateAnalyticConsent() {
            }

            public void setUserID(String userId) {
            }

            public void setUserProperty(String propertyName, String property) {
            }

            public void onAnalyticEvent(BelsatroAnalytic analytic) {
                events.add(analytic.getEventName() + " " + analytic.getAction() + " " + analytic.getData().getString("key")
                        + (analytic.getForegroundDuration() != null ? " timed" : ""));
            }
        });
    }

    @Test
    public void articleOpenAndCloseReachTheSink() {
        Intent intent = new OnBelsatroContentClick().setInternalUrl("belsatro://article/about")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        ActivityController<BelsatroScreenActivity> screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
        TestHost.waitFor("the open event", () -> events.contains("article open about"));
        screen.pause().stop().destroy();
        TestHost.waitFor("the close event", () -> events.contains("article close about timed"));
    }
}
