package com.belsatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belsatro.TestHost;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    @Test
    public void launchReachesTheStartScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        Intent[] started = new Intent[1];
        TestHost.waitFor("the splash to open a screen", () -> {
            Intent next = shadow.peekNextStartedActivity();
            if (next != null) started[0] = next;
            return started[0] != null;
        });
        System.out.println("started: " + started[0] + " extras " + started[0].getExtras());
        assertEquals(BelsatroScreenActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(BelsatroSettings.user().isLoggedIn());
    }
}
