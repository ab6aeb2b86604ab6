/*
 * Robolectric tests for the survey screen against a local test server, with an anonymous signed-in
 * user. setUp opens the "feedback" survey and waits until collect has found all twelve field views
 * by field ID and the submit button is showing. Tests fill fields through those views, submit, and
 * read what the server stored with ContentServer.answers. They also cover a file upload through
 * the system picker, validation errors, a refused submit, answers kept in the local Realm database
 * for a reopened survey, deletion of uploaded files on leaving, and a survey not yet open. The
 * inputs map is cleared on every open, so it describes only the current activity.
 */
package com.belsatro.sdk.activity.content.survey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.FileRecyclerAdapter;
import com.belsatro.sdk.util.view.survey.SurveyInputView;
import com.belsatro.server.ContentServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Kept so tests can drive pause, stop and destroy to leave the screen without submitting.
     */
    private ActivityController<BelsatroScreenActivity> controller;
    private BelsatroScreenActivity activity;
    /**
     * Maps each field ID to its input view; collect fills it, and a duplicate ID keeps the last
     * view found.
     */
    private final Map<String, SurveyInputView> inputs = new HashMap<>();

    @Before
    public void setUp() {
        TestHost.startServer();
        // answers() looks up stored answers by the signed-in user's key, so sign-in must come
        // before the survey opens.
        TestHost.signInAnonymously();
        open();
    }

    private void open() {
        open("feedback");
        TestHost.waitFor("the survey fields", () -> {
            collect(activity.findViewById(R.id.survey_view));
            // Twelve is the number of field views the feedback survey holds; waiting for the
            // submit button to be shown means the form has finished loading, not just been
            // inflated.
            return inputs.size() == 12 && activity.findViewById(R.id.survey_fragment_submit_button).isShown();
        });
    }

    private void open(String survey) {
        // Clearing first keeps views from a previous activity out of the map after a reopen.
        inputs.clear();
        Intent i = new OnBelsatroContentClick().setInternalUrl("belsatro://survey/" + survey).makeBelsatroContentIntent(BelsatroSettings.getContext());
        controller = Robolectric.buildActivity(BelsatroScreenActivity.class, i).setup();
        activity = controller.get();
    }

    private void collect(View view) {
        // An input view with an ID is recorded and not descended into; views without an ID are
        // walked as groups, so nested inputs are found only under ID-less parents.
        if (view instanceof SurveyInputView && ((SurveyInputView) view).getFieldID() != null) {
            inputs.put(((SurveyInputView) view).getFieldID(), (SurveyInputView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void type(String field, String text) {
        // Text, email, name, date and number fields all expose an EditText under the same id, so
        // one helper serves them all.
        EditText edit = inputs.get(field).findViewById(R.id.survey_field_edit_text);
        edit.setText(text);
    }

    /** Picks a file as the user would: the upload button opens the system picker, which answers a content Uri. */
    private String attachFile(byte[] bytes) {
        // The shadow resolver answers the display-name query with notes.txt and serves the given
        // bytes for the same Uri, so the app can read both a name and a body from the picked file.
        Uri uri = Uri.parse("content://files/notes.txt");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"notes.txt"}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Records each fragment attached from here on, so the test can check that the first one is
        // the progress popup.
        List<Fragment> shown = new ArrayList<>();
        // Passing false watches only this manager's fragments, not those of child managers.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                shown.add(f);
            }
        }, false);
        inputs.get("q-files").findViewById(R.id.survey_field_file_upload_button_icon).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Delivers the picker's result with the Uri as its data, as the system picker does on
        // success.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        RecyclerView files = inputs.get("q-files").findViewById(R.id.survey_field_files_recycler);
        // The upload counts as done only once one file is listed and the popup, found by its tag,
        // is gone again.
        TestHost.waitFor("the uploaded file", () -> files.getAdapter().getItemCount() == 1
                && activity.getSupportFragmentManager().findFragmentByTag("BelsatroPopupFragment") == null);
        assertTrue("the progress popup was shown", shown.get(0) instanceof BelsatroPopupFragment);
        // Returns the upload key held by the adapter, which tests use to fetch the stored bytes
        // from the server.
        return ((FileRecyclerAdapter) files.getAdapter()).getItem(0).getKey();
    }

    private String answers() {
        // Returns null while the server holds no answers for this survey and user; tests use this
        // both as a wait condition and to assert that nothing was sent.
        return ContentServer.answers("feedback", BelsatroSettings.user().getMyUserKey());
    }

    @Test
    public void answeringEveryFieldTypeStoresTheAnswers() {
        type("q-text", "Nice app");
        type("q-email", "me@example.com");
        type("q-name", "Mia");
        type("q-date", "2026-05-01");
        type("q-number", "7");
        ((CompoundButton) inputs.get("q-toggle").findViewById(R.id.survey_field_switch)).setChecked(true);
        ((CompoundButton) inputs.get("q-checkbox").findViewById(R.id.survey_field_checkbox)).setChecked(true);
        ((SeekBar) inputs.get("q-slider").findViewById(R.id.survey_field_slider_seek_bar)).setProgress(9);
        ((Spinner) inputs.get("q-dropdown").findViewById(R.id.survey_field_multi_select_spinner)).setSelection(1);
        RecyclerView multiple = inputs.get("q-multiple").findViewById(R.id.survey_field_select_multiple_recycler);
        // Choice rows bind asynchronously, so the first row's button is clicked only after the
        // recycler has children.
        TestHost.waitFor("choices", () -> multiple.getChildCount() > 0);
        multiple.getChildAt(0).findViewById(R.id.select_multiple_row_button).performClick();

        inputs.get("q-image").findViewById(R.id.survey_field_image_add_button_icon).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The image picker request is identified by the field ID's hash code, and the test replies
        // through onImagePicked with that same ID.
        assertEquals("q-image".hashCode(), picker.getIntExtra("intent_select_image_request_id", 0));
        BelsatroSettings.image().onImagePicked("q-image".hashCode(), "img-icon");
        RecyclerView images = inputs.get("q-image").findViewById(R.id.survey_field_images_recycler);
        TestHost.waitFor("the picked image", () -> images.getAdapter().getItemCount() == 1);
        byte[] bytes = "file body".getBytes();
        attachFile(bytes);

        activity.findViewById(R.id.survey_fragment_submit_button).performClick();
        TestHost.waitFor("the answers on the server", () -> answers() != null);
        String answers = answers();
        // Numbers are checked as JSON fragments (7 from the number field and 9 from the slider
        // progress); the other values are plain substrings of the stored answers.
        for (String value : new String[]{"Nice app", "me@example.com", "Mia", "2026-05-01", "\"value_number\":7", "\"value_number\":9",
                "v-green", "m-articles", "img-icon", "q-files"}) {
            assertTrue(value + " in " + answers, answers.contains(value));
        }
        for (JsonElement answer : JsonParser.parseString(answers).getAsJsonArray()) {
            // For the files field, the first key in its files array must fetch back exactly the
            // bytes that were attached.
            if (answer.getAsJsonObject().get("field_id").getAsString().equals("q-files")) {
                assertArrayEquals(bytes, ContentServer.upload(answer.getAsJsonObject().getAsJsonArray("files").get(0).getAsString()));
            }
        }
        // A successful submit closes the screen.
        TestHost.waitFor("the screen to close", () -> activity.isFinishing());
    }

    @Test
    public void aMissingRequiredFieldBlocksTheSubmitAndSaysWhich() {
        type("q-email", "me@example.com");
        // Only the email is filled, so the required text field shows the survey error message and
        // no request starts: the loading spinner stays gone and the server has no answers.
        activity.findViewById(R.id.survey_fragment_submit_button).performClick();
        EditText text = inputs.get("q-text").findViewById(R.id.survey_field_edit_text);
        assertEquals(activity.getString(R.string.belsatro_survey_field_error_msg), String.valueOf(text.getError()));
        assertEquals(View.GONE, activity.findViewById(R.id.belsatro_screen_loading_spinner).getVisibility());
        assertNull(answers());
        // The corrected form sends what it holds now, not an answer since taken out.
        type("q-email", "");
        type("q-text", "Nice app");
        activity.findViewById(R.id.survey_fragment_submit_button).performClick();
        TestHost.waitFor("the answers on the server", () -> answers() != null);
        // The email was cleared before the second submit, so it must not appear among the stored
        // answers.
        assertFalse(answers().contains("me@example.com"));
    }

    @Test
    public void leavingWithoutSubmittingDeletesTheUploadedFiles() {
        String key = attachFile("draft".getBytes());
        assertArrayEquals("draft".getBytes(), ContentServer.upload(key));
        // Destroying the activity without submitting must delete the uploaded file, so upload(key)
        // turns null on the server.
        controller.pause().stop().destroy();
        TestHost.waitFor("the file deleted on the server", () -> ContentServer.upload(key) == null);
    }

    @Test
    public void aRefusedSubmitShowsTheErrorPopupAndStays() {
        type("q-text", "Nice app");
        // After ContentServer.reset the submit is refused, and the test expects the error popup,
        // the spinner hidden again and the activity still open.
        ContentServer.reset();
        // Checking that no popup exists beforehand proves the later one comes from this submit.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BelsatroPopupFragment"));
        activity.findViewById(R.id.survey_fragment_submit_button).performClick();
        TestHost.waitFor("the error popup", () -> activity.getSupportFragmentManager().findFragmentByTag("BelsatroPopupFragment") != null);
        TestHost.waitFor("the loading phase to end", () -> activity.findViewById(R.id.belsatro_screen_loading_spinner).getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aReopenedSurveyShowsTheAnswersLeftInIt() {
        type("q-number", "12");
        ((SeekBar) inputs.get("q-slider").findViewById(R.id.survey_field_slider_seek_bar)).setProgress(4);
        // Leaving the screen keeps the unsent answers; the wait counts twelve SurveyAnswerData
        // rows in Realm, one per field.
        controller.pause().stop().destroy();
        TestHost.waitFor("the answers kept", () -> BelsatroRealmHelper.read(realm -> realm.where(SurveyAnswerData.class).count()).getData() == 12);
        // open() inflates a new activity and refills inputs, so the views are looked up again
        // rather than reused from the destroyed one.
        open();
        EditText number = inputs.get("q-number").findViewById(R.id.survey_field_edit_text);
        SeekBar slider = inputs.get("q-slider").findViewById(R.id.survey_field_slider_seek_bar);
        TestHost.waitFor("the answers shown again", () -> number.getText().toString().equals("12") && slider.getProgress() == 4);
    }

    @Test
    public void aSurveyNotYetStartedShowsItsAnnouncementAndNoForm() {
        // Uses the one-argument open, which does not wait for fields, because this survey shows
        // none.
        open("upcoming");
        View announcement = activity.findViewById(R.id.survey_announcement_view);
        TestHost.waitFor("the announcement", () -> announcement.isShown());
        // collect runs only after the announcement is shown, and an empty map means no field view
        // with an ID exists.
        collect(activity.findViewById(R.id.survey_view));
        assertTrue(inputs.isEmpty());
        assertFalse(activity.findViewById(R.id.survey_fragment_submit_button).isShown());
    }
}
