/*
 * Registers an analytic interface that always grants consent and records each event as a line of
 * event name, action and "key" value, with " timed" added when a foreground duration is set. One
 * test opens an article screen, takes it through pause, stop and destroy, and waits for the open
 * event and then a timed close event. The other checks that the app's Firebase sink reports
 * analytics consent only after that consent is saved for the signed-in user.
 */
package com.belsatro.sdk.service.analytics;

import android.content.Intent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.TestHost;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.analytics.BelsatroFirebaseAnalyticsHelper;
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

/** A screen's open and close events reach the sink the app registered. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * CopyOnWriteArrayList, so adds from the callback and reads in the wait conditions need no
     * locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestHost.startServer();
        // The interface is set through a static setter, so each setUp replaces the sink registered
        // by the test before.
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
                // An article screen opened with key "about" produces "article open about", and its
                // close, which carries a foreground duration, produces "article close about
                // timed".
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
        // Taking the screen through pause, stop and destroy is what triggers the timed close
        // event.
        screen.pause().stop().destroy();
        TestHost.waitFor("the close event", () -> events.contains("article close about timed"));
    }

    @Test
    public void appSinkForwardsOnlyWithTheAnalyticsConsent() {
        TestHost.signInAnonymously();
        BelsatroFirebaseAnalyticsHelper sink = new BelsatroFirebaseAnalyticsHelper(RuntimeEnvironment.getApplication());
        // A freshly signed-in anonymous user starts without analytics consent.
        assertFalse(sink.isAnalyticConsent());
        // The sub-consent with key "consent-analytics" is copied out detached so it can be passed
        // to saveConsent outside the read.
        BelsatroSubConsentData consent = BelsatroRealmHelper.<BelsatroSubConsentData>read(realm ->
                realm.copyFromRealm(realm.where(BelsatroSubConsentData.class).equalTo("key", "consent-analytics").findFirst())).getData();
        BelsatroSettings.consent().saveConsent(consent, true, false);
        // Saving completes asynchronously, so the test waits until a user consent row exists.
        TestHost.waitFor("the consent", () -> BelsatroRealmHelper.<Long>read(realm -> realm.where(BelsatroUserConsentData.class).count()).getData() > 0);
        // The sink is asked to update before the check, so it reads the consent that was just
        // saved.
        sink.updateAnalyticConsent();
        assertTrue(sink.isAnalyticConsent());
    }
}
