/*
 * Drives the consent flow end to end under Robolectric. A splash start asks for the consent screen
 * for a result. The test opens that screen from the same intent, acts on it, and hands its result
 * back to the splash by hand. setUp leaves the splash, the consent intent, the screen and its
 * ConsentFragment ready, with the fragment's data loaded and the user logged in, and every test
 * builds on that shared state. Outcomes are checked in the consents stored in Realm, on the test
 * server's record of consents, and in the screen the splash opens next.
 */
package com.belsatro.sdk.activity.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.server.ContentServer;
import com.belsatro.studio.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The screen and its two tabs need a phone-sized display (the default one leaves the tabs no room). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ConsentTest {

    /**
     * The splash started in setUp. Its shadow records the activities it starts, and it is the
     * activity that receives the consent screen's result.
     */
    private SplashActivity splash;
    /**
     * The intent the splash started for a result. It is used both to build the consent screen and
     * as the request intent when the result is handed back, so the splash can match the result to
     * its request.
     */
    private Intent consentIntent;
    private BelsatroScreenActivity activity;
    private ConsentFragment fragment;

    @Before
    public void setUp() {
        TestHost.startServer();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash asks for the consent screen asynchronously, so the test waits until a
        // started-for-result activity appears before taking it.
        TestHost.waitFor("the consent screen asked for", () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        consentIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        // Takes the same start off the plain started-activity queue too. Without this, the peek in
        // splashGoesOn would find the consent screen instead of the screen opened after the
        // result.
        shadowOf(splash).getNextStartedActivity();
        // The splash must ask for the start-consent link and not a screen key. Otherwise the rest
        // of setUp would wait on the wrong fragment.
        assertEquals("belsatro://consent/start-consent", consentIntent.getStringExtra("intent_internal_url"));
        // Builds the consent screen from the splash's own intent, as the system would when the
        // splash starts it.
        activity = Robolectric.buildActivity(BelsatroScreenActivity.class, consentIntent).setup().get();
        // Waits for three things together: the fragment in the content container, its consent data
        // loaded, and the user logged in. The tests read fragment fields and stored consents that
        // depend on all three.
        TestHost.waitFor("the consent", () -> {
            fragment = (ConsentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.belsatro_screen_content_container);
            return fragment != null && fragment.consentData != null && BelsatroSettings.user().isLoggedIn();
        });
    }

    /**
     * Reads one stored consent by its key and returns a detached copy, so the object stays usable
     * after the Realm read ends. Returns null when no consent with that key is stored.
     */
    private static BelsatroUserConsentData stored(String key) {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroUserConsentData data = realm.where(BelsatroUserConsentData.class).equalTo("consentKey", key).findFirst();
            return data == null ? null : realm.copyFromRealm(data);
        }).getData();
    }

    /** Hands the consent screen's result to the splash and returns the screen the splash opens next. */
    private Intent splashGoesOn() {
        // The confirm click finishes the screen asynchronously, so the result code and intent are
        // read only once it is finishing.
        TestHost.waitFor("the consent screen to close", () -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Delivers the consent screen's result to the splash together with the original request
        // intent.
        shadowOf(splash).receiveResult(consentIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowActivity shadow = shadowOf(splash);
        // After the result, the splash opens its next screen asynchronously. The intent returned
        // is that screen.
        TestHost.waitFor("the splash to open the start screen", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void acceptingStoresTheConsentAtItsVersionAndTheSplashGoesOn() {
        assertEquals("Your privacy", fragment.titleText.getText().toString());
        assertEquals("Accept all", ((Button) activity.findViewById(R.id.consent_fragment_bottom_confirm_button)).getText().toString());
        // Accept all confirms the main consent and, as the next checks show, its sub-consents as
        // well.
        activity.findViewById(R.id.consent_fragment_bottom_confirm_button).performClick();
        Intent next = splashGoesOn();
        assertEquals("home", next.getStringExtra("intent_screen_key"));
        // The main consent is stored under the key of the link the splash asked for, at version 1,
        // and given.
        BelsatroUserConsentData consent = stored("start-consent");
        assertEquals(1, consent.getVersion());
        assertTrue(consent.isConsent());
        assertTrue(stored("consent-analytics").isConsent());
        // The upload to the server is asynchronous, so it is waited for separately. Three records
        // match the three consent keys this class reads: start-consent, consent-content and
        // consent-analytics.
        TestHost.waitFor("the consents on the server", () -> ContentServer.consents().size() == 3);
        assertTrue(ContentServer.consents().get("consent-analytics").contains("\"is_consent\":true"));

        // A second start finds the consent given at this version and opens the start screen straight away.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A fresh splash is built while the consents from above are still stored.
        TestHost.waitFor("the start screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        // No internal URL on the started intent means the splash went to the start screen directly
        // rather than asking for the consent screen again.
        assertEquals(null, shadowOf(again).getNextStartedActivity().getStringExtra("intent_internal_url"));
    }

    @Test
    public void decliningOneSubConsentStoresItOff() {
        // The more button shows the sub-consents in two tabs.
        activity.findViewById(R.id.consent_fragment_more_button).performClick();
        // Waits until both tab fragments exist and the second tab's list has laid out its single
        // row. Reading the row earlier would find no child.
        TestHost.waitFor("both tabs", () -> fragment.subConsentFragments.size() == 2
                && fragment.subConsentFragments.get(1).getView() != null
                && ((RecyclerView) fragment.subConsentFragments.get(1).getView().findViewById(R.id.belsatro_consent_tab_recycler)).getChildCount() == 1);
        RecyclerView interests = fragment.subConsentFragments.get(1).getView().findViewById(R.id.belsatro_consent_tab_recycler);
        // The single row of the second tab. Its switch starts on and is turned off before
        // confirming.
        CompoundButton content = interests.getChildAt(0).findViewById(R.id.belsatro_sub_consent_row_switch);
        assertTrue(content.isChecked());
        content.setChecked(false);
        activity.findViewById(R.id.consent_fragment_bottom_confirm_button).performClick();
        splashGoesOn();
        assertTrue(stored("start-consent").isConsent());
        assertFalse(stored("consent-content").isConsent());
        // The test expects consent-analytics stored off as well, although its switch was not
        // touched, while the main consent stays given.
        assertFalse(stored("consent-analytics").isConsent());
    }

    @Test
    public void tappingAMandatorySubConsentLeavesItOn() {
        // Opens a second consent screen on the register-consent link. It copies the splash's
        // intent so its other extras stay, and replaces only the URL.
        BelsatroScreenActivity register = Robolectric.buildActivity(BelsatroScreenActivity.class,
                new Intent(consentIntent).putExtra("intent_internal_url", "belsatro://consent/register-consent")).setup().get();
        register.findViewById(R.id.consent_fragment_more_button).performClick();
        ConsentFragment consent = (ConsentFragment) register.getSupportFragmentManager().findFragmentById(R.id.belsatro_screen_content_container);
        // Waits for the first tab's list to lay out two rows. The second row is tapped next, and
        // its switch must still be on after the tap.
        TestHost.waitFor("the two rows", () -> consent.subConsentFragments.get(0) != null && consent.subConsentFragments.get(0).getView() != null
                && ((RecyclerView) consent.subConsentFragments.get(0).getView().findViewById(R.id.belsatro_consent_tab_recycler)).getChildCount() == 2);
        View terms = ((RecyclerView) consent.subConsentFragments.get(0).getView().findViewById(R.id.belsatro_consent_tab_recycler)).getChildAt(1);
        terms.performClick();
        assertTrue(((CompoundButton) terms.findViewById(R.id.belsatro_sub_consent_row_switch)).isChecked());
        register.findViewById(R.id.consent_fragment_bottom_confirm_button).performClick();
        // Confirming stores consents asynchronously, so the test waits until consent-terms is
        // stored before reading it.
        TestHost.waitFor("the consent stored", () -> stored("consent-terms") != null);
        assertTrue(stored("consent-terms").isConsent());
    }
}
