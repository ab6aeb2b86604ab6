/*
 * Starts the studio app the way Android would, through SplashActivity and
 * BelsatroOtherAppLaunchActivity, and checks which screens they start. The launch helper builds
 * the launcher intent with an optional internal_url extra. The next helper waits for and consumes
 * the activity's next started intent, so successive calls walk through the started screens.
 * Consent and profile screens are answered with receiveResult, as if the user closed them. This
 * exercises the start consent, launch links, a login requirement at start and a QR launch.
 */
package com.belsatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.TestHost;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.server.ContentServer;
import com.belsatro.studio.android.R;
import com.belsatro.studio.content.BelsatroOtherAppLaunchActivity;
import com.belsatro.studio.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // Runs before every test so each launch talks to a freshly started server.
        TestHost.startServer();
    }

    /** Launches the app as the launcher does, with the launch extra internal_url when given. */
    static SplashActivity launch(String internalUrl) {
        // The package manager supplies the app's launcher intent, so SplashActivity receives the
        // same intent it gets from a real launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (internalUrl != null) {
            launch.putExtra("internal_url", internalUrl);
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** The activity most recently started by the activity (the top one of a stack started at once). */
    static Intent next(Activity activity, String what) {
        // A one-element array lets the lambda hand out the intent. getNextStartedActivity consumes
        // it, so a later call returns the next one.
        Intent[] started = new Intent[1];
        TestHost.waitFor(what, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void launchAsksTheStartConsentThenOpensTheStartScreen() {
        // Uptime is read before launch so the elapsed time to the start screen can be checked
        // below.
        long launched = SystemClock.uptimeMillis();
        SplashActivity splash = launch(null);
        Intent consent = next(splash, "the start consent");
        assertEquals("belsatro://consent/start-consent", consent.getStringExtra("intent_internal_url"));
        // The splash fragment's view is held so its image can be checked once it loads.
        View splashImage = splash.getSupportFragmentManager().findFragmentById(R.id.splash_activity_root).getView();
        TestHost.waitFor("the splash image", () -> ((ImageView) splashImage).getDrawable() != null);
        // Answers the consent request with RESULT_OK, which lets the splash move on to the start
        // screen.
        shadowOf(splash).receiveResult(consent, Activity.RESULT_OK, null);

        Intent start = next(splash, "the start screen");
        assertEquals(BelsatroScreenActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("home", start.getStringExtra("intent_screen_key"));
        assertTrue(splash.isFinishing());
        // The app data has an update policy: the failed update lookup lets the splash go on before its 30 s fallback.
        assertTrue(SystemClock.uptimeMillis() - launched < 30_000);
        // After start-up, the app data for "studio" must be stored in Realm.
        assertTrue(BelsatroRealmHelper.<Boolean>read(realm -> BelsatroAppData.getAppData(realm, "studio") != null).getData());
        assertTrue(BelsatroSettings.user().isLoggedIn());
        assertTrue(BelsatroSettings.user().isAnonymous());
    }

    @Test
    public void launchLinkOpensAboveTheStartScreenEvenWhenConsentIsDeclined() {
        SplashActivity splash = launch("belsatro://article/about");
        // The consent is declined, yet the splash still goes on to open the linked screen.
        shadowOf(splash).receiveResult(next(splash, "the start consent"), Activity.RESULT_CANCELED, null);
        // The linked screen comes first and the home screen after it, because next takes the most
        // recently started intent.
        assertEquals("belsatro://article/about", next(splash, "the linked screen").getStringExtra("intent_internal_url"));
        assertEquals("home", shadowOf(splash).getNextStartedActivity().getStringExtra("intent_screen_key"));
    }

    @Test
    public void loginRequiredSendsAnAnonymousUserToTheProfileUntilSignedIn() {
        TestHost.signInAnonymously();
        // The app started is one whose data requires login at start.
        BelsatroSettings.preferences().storeString("belsatro_alt_starting_app", "members");
        SplashActivity splash = launch(null);
        Intent profile = next(splash, "the profile");
        assertEquals("belsatro://studio/profile", profile.getStringExtra("intent_internal_url"));
        // Closing the profile without signing in starts the profile again, and the splash stays
        // open.
        shadowOf(splash).receiveResult(profile, Activity.RESULT_CANCELED, null);
        assertEquals("belsatro://studio/profile", next(splash, "the profile again").getStringExtra("intent_internal_url"));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void qrLaunchRecordsTheOpenAndShowsThatAppsDefaultScreen() {
        TestHost.signInAnonymously();
        // A QR launch names the app to open through the APP_KEY extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BelsatroOtherAppLaunchActivity.class)
                .putExtra(BelsatroOtherAppLaunchActivity.APP_KEY, "members");
        BelsatroOtherAppLaunchActivity activity = Robolectric.buildActivity(BelsatroOtherAppLaunchActivity.class, intent).setup().get();
        Intent screen = next(activity, "the app's default screen");
        // The open is sent to the server asynchronously; the list must contain "members" exactly
        // once.
        TestHost.waitFor("the open to reach the server", () -> ContentServer.qrOpens().equals(List.of("members")));
        assertEquals("home", screen.getStringExtra("intent_screen_key"));
        // The launch screen's title shows the name from the members app's data.
        assertEquals("Members", ((TextView) activity.findViewById(R.id.belsatro_other_app_title)).getText().toString());
        assertTrue(activity.isFinishing());
    }
}
