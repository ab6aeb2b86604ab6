/*
 * Checks the user session held by BelsatroSettings.user() through anonymous sign-in, provider
 * login and token refresh. Each test starts the server through TestHost, signs in, and then uses
 * the fetchMyProfile helper to learn whether an authorised FetchMyProfile request succeeded. The
 * tests call ContentServer.reset() between steps so that the next fetch or refresh fails. The
 * assertions then show which kind of session survives that failure.
 */
package com.belsatro.sdk.service.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.TestHost;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.web.request.user.FetchMyProfile;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.server.ContentServer;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The session the requests carry, and what a rejected token does to it. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test signs in against a server started for it.
        TestHost.startServer();
    }

    private static boolean fetchMyProfile() {
        // The reference stays null until the after-request listener reports, so the wait can tell
        // "still running" from a false result.
        AtomicReference<Boolean> done = new AtomicReference<>();
        new FetchMyProfile().setOnAfterRequestListener(done::set).runRequest();
        TestHost.waitFor("my profile", () -> done.get() != null);
        // Returns the listener's outcome: true when the profile request succeeded and false when
        // it failed.
        return done.get();
    }

    @Test
    public void anonymousLoginThenAnAuthorisedRequest() {
        TestHost.signInAnonymously();
        BelsatroUserSettings user = BelsatroSettings.user();
        assertTrue(user.isAnonymous());
        // Confirms that the server's own stored profile for this user key is flagged anonymous,
        // not only the local settings.
        assertTrue(JsonParser.parseString(ContentServer.profile(user.getMyUserKey())).getAsJsonObject().get("is_anonymous").getAsBoolean());
        assertTrue(fetchMyProfile());
        assertTrue(user.isLoggedIn());
    }

    @Test
    public void rejectedTokenLogsOutAProviderUserOnly() {
        TestHost.signInAnonymously();
        ContentServer.reset();
        // After the reset the anonymous user's fetch fails, yet the next assertion expects the
        // session to remain logged in.
        assertFalse(fetchMyProfile());
        assertTrue("an anonymous session stays", BelsatroSettings.user().isLoggedIn());

        AtomicReference<Boolean> login = new AtomicReference<>();
        // Logs in with the "google" provider and user id g-1, and the listener records success or
        // failure for the wait below.
        BelsatroSDK.loginProvider("google", new ProviderRegistrationRequest.ProviderPayloadBuilder().setUserID("g-1"), new BelsatroLoginListener() {
            @Override
            public void onLoginSuccess() {
                login.set(true);
            }

            @Override
            public void onLoginFail(int errorCode) {
                login.set(false);
            }
        });
        TestHost.waitFor("provider login", () -> login.get() != null);
        assertTrue(login.get());
        assertFalse(BelsatroSettings.user().isAnonymous());
        assertTrue(fetchMyProfile());

        // The same failure now ends a provider session: the user is logged out and the access
        // token is cleared to null.
        ContentServer.reset();
        assertFalse(fetchMyProfile());
        assertFalse(BelsatroSettings.user().isLoggedIn());
        assertEquals(null, BelsatroSettings.user().getAccessToken());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndARejectedRefreshLogsOut() {
        TestHost.signInAnonymously();
        BelsatroUserSettings user = BelsatroSettings.user();
        String refresh = user.getRefreshToken();
        // Overwrites the access token with a value the server does not know, so checkAccessToken
        // has to renew it.
        user.setAccessToken("expired");
        user.checkAccessToken();
        // Both tokens must change: a new access token alone would leave the refresh token equal to
        // the one captured before the overwrite.
        TestHost.waitFor("new tokens", () -> !"expired".equals(user.getAccessToken()) && !refresh.equals(user.getRefreshToken()));
        assertTrue(fetchMyProfile());

        // After the reset the refresh itself fails, and the wait ends only once the session is
        // logged out.
        ContentServer.reset();
        user.setAccessToken("expired");
        user.checkAccessToken();
        TestHost.waitFor("logout", () -> !user.isLoggedIn());
    }
}
