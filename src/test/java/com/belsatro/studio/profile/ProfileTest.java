package com.belsatro.studio.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.consent.BelsatroConsentCheckboxView;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.image.upload.ImageGridAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.location.CitySearchView;
import com.belsatro.server.ContentServer;
import com.belsatro.studio.android.R;
import com.google.gson.stream.JsonReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The profile link belsatro://studio/profile: sign-up, edit, log out, delete, share id. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        TestHost.startServer();
        // As at the app's start: the app data names the login provider, which signs in an anonymous user.
        BelsatroSDK.getBelsatroAppData().load();
        // Later tests depend on an existing session, so setup blocks until the login started by
        // the app data load has finished.
        TestHost.waitFor("anonymous login", () -> BelsatroSettings.user().isLoggedIn());
    }

    @Test
    public void signUpTurnsTheAnonymousUserIntoALoggedInOne() {
        assertTrue(BelsatroSettings.user().isAnonymous());
        // Keeps the anonymous user's key, which sign-up must keep instead of creating a new user.
        String key = BelsatroSettings.user().getMyUserKey();

        BelsatroScreenActivity screen = open("belsatro://studio/profile");
        EditText userId = waitForView(screen, R.id.studio_sign_up_user_id_edit_text);
        screen.findViewById(R.id.studio_sign_up_sign_in_button).performClick();
        // A click with an empty user id sets an error on the field and does not sign up.
        assertNotNull("an empty user id is refused", userId.getError());
        userId.setText("ann");
        ((EditText) screen.findViewById(R.id.studio_sign_up_name_edit_text)).setText("Ann Lee");
        screen.findViewById(R.id.studio_sign_up_sign_in_button).performClick();

        // The sign-up screen finishes once sign-up succeeds, so its closing marks the end of the
        // request.
        TestHost.waitFor("the sign-up screen to close", screen::isFinishing);
        assertFalse(BelsatroSettings.user().isAnonymous());
        // The same key after sign-up shows that the anonymous account was converted rather than
        // replaced.
        assertEquals(key, BelsatroSettings.user().getMyUserKey());
        String profile = ContentServer.profile(key);
        assertTrue(profile, profile.contains("\"is_anonymous\":false") && profile.contains("\"full_name\":\"Ann Lee\""));
    }

    @Test
    public void editedNameAndCityReachTheServer() {
        String key = logIn("bob");
        // A city known by its id only is fetched for its name (FetchSingleCity).
        BelsatroRealmHelper.transaction(realm -> {
            // Gives the profile a city built from JSON that has only a uuid, so the screen must
            // fetch the city's name itself.
            BelsatroMyProfile me = BelsatroMyProfile.getMyProfile(realm, key);
            me.setCity(realm.copyToRealmOrUpdate(BelsatroCityLocationData.readCity(
                    new JsonReader(new StringReader("{\"uuid\":\"city-helsinki\"}")), null, null)));
        }).runTransactionSync();

        // Uploads an image before opening the screen, so the consent change below has an image to
        // delete.
        String image = upload(key);

        BelsatroScreenActivity screen = openProfile(key);
        CitySearchView city = screen.findViewById(R.id.studio_profile_city_picker_view);
        AutoCompleteTextView cityText = city.getAutoCompleteText();
        // The field shows "Helsinki" only after the fetched city name arrives.
        TestHost.waitFor("the city name", () -> "Helsinki".equals(cityText.getText().toString()));

        ((EditText) screen.findViewById(R.id.studio_profile_input_name_edit_text)).setText("Bob Builder");
        // Spinners are set by value: the adapter finds the item's position, for example the row
        // for 1990.
        select(screen, R.id.studio_profile_input_gender_spinner, BelsatroValues.BelsatroGender.FEMALE);
        select(screen, R.id.studio_profile_input_age_spinner, 1990);
        cityText.setText("tam");
        // Typing alone selects no city; a city counts only after a row is picked.
        assertNull("typed text is no city", city.getSelectedCity());
        TestHost.waitFor("found cities", () -> cityText.getAdapter().getCount() > 0);
        // The search for "tam" must return exactly one row, which is picked below.
        assertEquals(1, cityText.getAdapter().getCount());
        // A tap on the row: the field takes the city name, then the pick is reported.
        cityText.setText(((BelsatroCityLocationData) cityText.getAdapter().getItem(0)).getName());
        // The click listener is called directly with position 0 and null views, as if the first
        // row had been tapped.
        cityText.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Tampere", city.getSelectedCity().getName());

        // Leaving the "images" consent unchecked deletes my images.
        ViewGroup consents = screen.findViewById(R.id.studio_profile_consent_layout);
        for (int i = 0; i < consents.getChildCount(); i++) {
            BelsatroConsentCheckboxView consent = (BelsatroConsentCheckboxView) consents.getChildAt(i);
            // The consent is found by its requirement, "images", so the loop does not depend on
            // the order of the consent rows.
            if ("images".equals(consent.getConsentData().getRequirementFor())) {
                consent.findViewById(R.id.belsatro_consent_checkbox_checkbox).performClick();
            }
        }

        save(screen);
        // Waits first for the new city key on the server, then for the uploaded image to be
        // deleted.
        TestHost.waitFor("the profile on the server", () -> ContentServer.profile(key).contains("city-tampere"));
        TestHost.waitFor("my image deleted", () -> ContentServer.upload(image) == null);
        String profile = ContentServer.profile(key);
        // The same saved profile must also carry the new name, the gender in lower case and the
        // year of birth.
        assertTrue(profile, profile.contains("\"full_name\":\"Bob Builder\"") && profile.contains("\"gender\":\"female\"")
                && profile.contains("\"year_of_birth\":1990"));
    }

    @Test
    public void aProfileImagePickedInThePickerReachesTheServer() {
        String key = logIn("fay");
        // The image is uploaded before the profile opens, so the picker can list it.
        String image = upload(key);
        BelsatroScreenActivity screen = openProfile(key);
        screen.findViewById(R.id.studio_profile_image_button_view).performClick();
        // The picker screen is built from the intent the image button started, because Robolectric
        // does not start it by itself.
        BelsatroScreenActivity pickerScreen = Robolectric.buildActivity(BelsatroScreenActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        RecyclerView grid = waitForView(pickerScreen, R.id.select_image_recycler);
        // The test expects the uploaded image at adapter position 3 and waits until that item
        // exists and its view holder is bound, so it can be clicked.
        TestHost.waitFor("my image in the picker", () -> ((ImageGridAdapter) grid.getAdapter()).getItem(3) != null
                && grid.findViewHolderForAdapterPosition(3) != null);
        ((AbstractImageRecyclerAdapter.ImageViewHolder) grid.findViewHolderForAdapterPosition(3)).imageButton.performClick();

        save(screen);
        // The profile on the server must now reference the uploaded image's key.
        TestHost.waitFor("the image on the server", () -> ContentServer.profile(key).contains("\"image\":{\"key\":\"" + image));
    }

    @Test
    public void logoutFromTheProfileEndsTheSession() {
        BelsatroScreenActivity screen = openProfile(logIn("cid"));
        // Logout takes effect at once: the session ends and the screen finishes without waiting.
        clickToolbar(screen, R.string.belsatro_logout);
        assertFalse(BelsatroSettings.user().isLoggedIn());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletingTheAccountNeedsARecentSignInAndLogsOut() {
        String key = logIn("dan");
        BelsatroScreenActivity screen = openProfile(key);
        // Deleting the account first starts a re-authentication screen, which the reAuth helper
        // completes.
        clickToolbar(screen, R.string.belsatro_delete_account);
        Intent reAuth = reAuth(screen, "dan");

        // A sign-in older than the server allows: the app asks to sign in again.
        ContentServer.ageSignIn(key, 6 * 60 * 1000);
        // With that aged sign-in the deletion does not happen: another re-auth starts, and the
        // profile and the session remain.
        shadowOf(screen).receiveResult(reAuth, Activity.RESULT_OK, null);
        reAuth = reAuth(screen, "dan");
        assertNotNull(ContentServer.profile(key));
        assertTrue(BelsatroSettings.user().isLoggedIn());

        // Answering the second re-auth succeeds: the session ends and the server no longer has the
        // profile.
        shadowOf(screen).receiveResult(reAuth, Activity.RESULT_OK, null);
        TestHost.waitFor("logout", () -> !BelsatroSettings.user().isLoggedIn());
        assertNull(ContentServer.profile(key));
    }

    @Test
    public void theUserIdCardSharesTheId() {
        String key = logIn("eve");
        BelsatroScreenActivity screen = openProfile(key);
        screen.findViewById(R.id.studio_profile_user_id_share_button).performClick();
        // The share intent is read from the application's shadow, not the activity's, and its
        // extras must contain "User ID", a line break and the key.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(share);
        assertTrue(String.valueOf(share.getExtras()), String.valueOf(share.getExtras()).contains("User ID\n" + key));
    }

    /** Signs the user in through the app's login provider, as the sign-up screen does. */
    private static String logIn(String userId) {
        // A one-element array lets the listener set the result that the wait reads.
        boolean[] done = new boolean[1];
        // userId is passed both as the first argument and as the payload's user id. A failed login
        // raises an AssertionError from inside the listener.
        BelsatroSDK.loginProvider(userId, new ProviderRegistrationRequest.ProviderPayloadBuilder().setUserID(userId), new BelsatroLoginListener() {
            @Override
            public void onLoginSuccess() {
                done[0] = true;
            }

            @Override
            public void onLoginFail(int errorCode) {
                throw new AssertionError("login failed: " + errorCode);
            }
        });
        TestHost.waitFor("login", () -> done[0]);
        // Returns the key of the user who is now logged in.
        return BelsatroSettings.user().getMyUserKey();
    }

    private static BelsatroScreenActivity open(String url) {
        // Builds the same content intent that a click on the link would build, then starts the
        // screen through create, start and resume.
        Intent intent = BelsatroUtil.link(url).clickFromUrl().makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
    }

    /** The edit screen, once it shows the stored profile and the app's profile settings. */
    private static BelsatroScreenActivity openProfile(String key) {
        BelsatroScreenActivity screen = open("belsatro://studio/profile");
        TextView userId = waitForView(screen, R.id.studio_profile_user_id_text);
        // The screen is ready only when it shows this user's key and the city layout is visible.
        TestHost.waitFor("the profile", () -> key.equals(userId.getText().toString())
                && screen.findViewById(R.id.studio_profile_input_city_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Signs in again on the re-auth screen the profile started, and returns its intent. */
    private static Intent reAuth(BelsatroScreenActivity screen, String userId) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Takes the started activity together with its request code, because the result must later
        // be sent back under that code.
        TestHost.waitFor("re-auth to start", () -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        // The test expects the re-auth screen to be started with request code 476.
        assertEquals(476, started[0].requestCode);
        BelsatroScreenActivity reAuth = Robolectric.buildActivity(BelsatroScreenActivity.class, started[0].intent).setup().get();
        EditText id = waitForView(reAuth, R.id.studio_sign_up_user_id_edit_text);
        id.setText(userId);
        reAuth.findViewById(R.id.studio_sign_up_sign_in_button).performClick();
        // The re-auth screen finishes after signing in, and it must end with RESULT_OK for the
        // caller to go on.
        TestHost.waitFor("re-auth", reAuth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reAuth).getResultCode());
        // Returns the re-auth intent, which the caller passes back with receiveResult.
        return started[0].intent;
    }

    private static void clickToolbar(BelsatroScreenActivity screen, int title) {
        // Matches menu items by their title text in the current settings' strings, not by item id.
        String text = BelsatroSettings.getString(title);
        MenuItem[] found = new MenuItem[1];
        TestHost.waitFor("toolbar button " + text, () -> {
            Menu menu = shadowOf(screen).getOptionsMenu();
            // The options menu may still be null before the toolbar is built, so the loop allows
            // for that and the wait retries; when several titles match, the last one wins.
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (text.contentEquals(menu.getItem(i).getTitle())) {
                    found[0] = menu.getItem(i);
                }
            }
            return found[0] != null;
        });
        // Selects the item directly on the activity, as a tap on the toolbar would.
        screen.onOptionsItemSelected(found[0]);
    }

    /** Saves the profile and waits for UpdateProfile to end, so its answer cannot reach the next test. */
    private static void save(Activity screen) {
        View ok = screen.findViewById(R.id.studio_sign_up_ok_button);
        ok.performClick();
        // The OK button is disabled while UpdateProfile runs, and the wait for it to be enabled
        // again marks the end of the save.
        assertFalse(ok.isEnabled());
        TestHost.waitFor("the save", ok::isEnabled);
    }

    @SuppressWarnings("unchecked")
    private static void select(Activity screen, int spinner, Object value) {
        Spinner view = screen.findViewById(spinner);
        // ArrayAdapter.getPosition finds the item by equals, so the value must match the adapter's
        // own item type.
        view.setSelection(((ArrayAdapter<Object>) view.getAdapter()).getPosition(value));
    }

    /** Uploads an image, as the upload screen does, and returns its key. */
    private static String upload(String key) {
        // Runs the upload request directly with a generated PNG; the new image then shows up in
        // the user's image list in Realm.
        new UploadImageRequest(0, picture(), "mine", "").runRequest();
        String[] image = new String[1];
        // Polls Realm for the first image key in the user's list, which stays null while the list
        // is missing or empty.
        TestHost.waitFor("my image", () -> (image[0] = BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageList list = BelsatroImageList.getImageList(realm, key);
            return list == null || list.getImages().isEmpty() ? null : list.getImages().iterator().next().getImageKey();
        }).getData()) != null);
        return image[0];
    }

    private static Uri picture() {
        try {
            File file = File.createTempFile("picture", ".png");
            // A 40 × 30 RGB image, all black, is written as PNG to a temporary file.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            return Uri.fromFile(file);
        } catch (IOException e) {
            // Wraps the checked exception so that callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T waitForView(Activity activity, int id) {
        // Views can be added late, so the helper polls until the id resolves and then returns the
        // view cast to the caller's type.
        TestHost.waitFor("view " + id, () -> activity.findViewById(id) != null);
        return (T) activity.findViewById(id);
    }
}
