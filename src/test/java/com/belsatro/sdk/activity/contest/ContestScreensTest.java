/*
 * Robolectric tests that open contest screens through links and check both what they show and
 * which votes reach the local test server. openLink builds the screen activity, and open waits for
 * the contest fragment to place its chosen child fragment in the base layout. Assertions read the
 * screen as text: texts walks the view tree depth first collecting visible TextViews, shown joins
 * them with "|", and row finds the participant view containing a title. Votes are checked through
 * ContentServer counts, and other users' votes are posted over raw HTTP, each with its own
 * anonymous sign-in.
 */
package com.belsatro.sdk.activity.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.create.EditContestParticipantFragment;
import com.belsatro.sdk.activity.contest.ordering.ContestOrderingFragment;
import com.belsatro.sdk.activity.contest.ordering.ParticipantOrderingAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroPollContestFragment;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingPollView;
import com.belsatro.server.ContentServer;
import com.belsatro.studio.firebase.BelsatroFirebaseConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Contest screens as links open them, against the server stand-in. A tall screen lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ContestScreensTest {

    /**
     * Holds the screen built last. Each open replaces it, so lifecycle calls and shadow lookups
     * act on the most recent activity.
     */
    private ActivityController<BelsatroScreenActivity> screen;

    @Before
    public void setUp() {
        TestHost.startServer();
        // Votes and ratings are tied to the signed-in user's key, which the rating test reads
        // back.
        TestHost.signInAnonymously();
    }

    private View openLink(String url) {
        Intent i = OnBelsatroContentClick.internalUrl(url).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(BelsatroScreenActivity.class, i).setup();
        // Returns the content container, the root in which tests search for texts and rows.
        return screen.get().findViewById(R.id.belsatro_screen_content_container);
    }

    /** Opens belsatro://contest/key and returns the fragment the contest screen chose. */
    private Fragment open(String key) {
        openLink("belsatro://contest/" + key);
        // A one-element array lets the lambda store the child it finds.
        Fragment[] child = new Fragment[1];
        TestHost.waitFor("contest " + key, () -> {
            Fragment f = screen.get().getSupportFragmentManager().findFragmentByTag("BelsatroContestFragment");
            // The chosen fragment is the child in the base layout of the fragment tagged
            // BelsatroContestFragment; the wait also requires its view, so its layout exists
            // before tests read it.
            child[0] = f == null ? null : f.getChildFragmentManager().findFragmentById(R.id.belsatro_contest_base_layout);
            return child[0] != null && child[0].getView() != null;
        });
        return child[0];
    }

    private static List<String> texts(View v, List<String> out) {
        // Only shown TextViews are collected, and isShown is false under a hidden ancestor; an
        // empty text still adds an empty segment, which is why expected strings can hold "||".
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            texts(((ViewGroup) v).getChildAt(k), out);
        }
        return out;
    }

    /** The texts shown under the view, in order, joined by "|". */
    private static String shown(View v) {
        return v == null ? "" : String.join("|", texts(v, new ArrayList<>()));
    }

    /** The participant view showing the title, or null. */
    private static View row(View root, String title) {
        // The outermost participant view whose joined text contains the title is returned, because
        // the check runs before descending; matching is by substring.
        if (root instanceof BelsatroParticipantView && shown(root).contains(title)) {
            return root;
        }
        for (int k = 0; root instanceof ViewGroup && k < ((ViewGroup) root).getChildCount(); k++) {
            View found = row(((ViewGroup) root).getChildAt(k), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The control of the participant row, once the row has bound its click. */
    private static View control(View root, String title, int id) {
        // row is searched again on every poll because a rebind can replace views, and the control
        // counts as ready only once it has a click listener, so an early click is not lost.
        TestHost.waitFor(title, () -> row(root, title) != null && row(root, title).findViewById(id).hasOnClickListeners());
        return row(root, title).findViewById(id);
    }

    private static String serverParticipants(String contest) {
        try {
            // Reads the server's participant list for the contest as raw text for the tests to
            // search; an I/O failure fails the test.
            return new String(new URL("http://127.0.0.1:8089/api/contest/" + contest + "/participants/").openStream().readAllBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Another user's free vote, sent to the vote server as the app sends one. */
    private static void otherUserVotes(String contest, String veri, String participant) throws IOException {
        // Signs in a fresh anonymous user on each call and pulls the token and user key out of the
        // reply with regexes, where (?s) lets .* span line breaks, so every call votes as a
        // different user.
        String auth = post("/api/auth/provider/studio-provider/anonymous/", null, "{}");
        String token = auth.replaceAll("(?s).*\"access_token\":\"([^\"]+)\".*", "$1");
        String user = auth.replaceAll("(?s).*\"key\":\"([^\"]+)\".*", "$1");
        post("/psf/vote/", token, "{\"contest_key\":\"" + contest + "\",\"participant_key\":\"" + participant + "\",\"user_key\":\"" + user
                + "\",\"veri\":\"" + veri + "\",\"vote_type\":\"free\",\"free_votes\":1}");
    }

    /**
     * A plain POST with an optional bearer token; reading the input stream throws on an error
     * status, so a refused request fails the test.
     */
    private static String post(String path, String token, String json) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:8089" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.getOutputStream().write(json.getBytes());
        return new String(c.getInputStream().readAllBytes());
    }

    @Test
    public void contestScreenPicksTheFragmentByTypeAndSkin() {
        // Each call builds a new activity and replaces screen, so the four checks are independent
        // openings.
        assertEquals(BelsatroDefaultContestFragment.class, open("contest-default").getClass());
        assertEquals(OneVsOneContestFragment.class, open("contest-one-vs-one").getClass());
        assertEquals(BelsatroPollContestFragment.class, open("contest-poll").getClass());
        assertEquals(ContestOrderingFragment.class, open("contest-ordering").getClass());
    }

    @Test
    public void defaultScreenShowsContestCountsAndParticipantsInOrder() throws IOException {
        // The other user votes before the screen opens, so the first fetch already holds that
        // vote.
        otherUserVotes("contest-default", "veri-default", "default-p3");
        View view = open("contest-default").getView();
        TestHost.waitFor("participants", () -> shown(view).contains("Square"));
        String s = shown(view);
        assertTrue(s, s.startsWith("Photo contest|Vote for your favourite photo"));
        // The contest orders participants by vote count.
        assertTrue(s, s.contains("|3|Square|1|1|Sunrise|0|2|Harbour|0|"));
    }

    @Test
    public void voteButtonVotesAndUnvotesOnTheServer() {
        View view = open("contest-default").getView();
        control(view, "Harbour", R.id.participant_skin_default_vote_button).performClick();
        // The test waits on the server count first and then on the row text, since the row updates
        // after the server accepts the vote.
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("default-p2") == 1);
        TestHost.waitFor("count on screen", () -> shown(row(view, "Harbour")).contains("Harbour|1"));
        // The participant limit (1) is reached, so the next click takes the vote back.
        row(view, "Harbour").findViewById(R.id.participant_skin_default_vote_button).performClick();
        TestHost.waitFor("unvote on the server", () -> ContentServer.voteCount("default-p2") == 0);
        TestHost.waitFor("count on screen", () -> shown(row(view, "Harbour")).contains("Harbour|0"));
    }

    @Test
    public void freeVoteComesBackAfterTheCooldown() {
        View view = open("contest-renew").getView();
        control(view, "Dawn", R.id.participant_skin_default_vote_button).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("renew-p1") == 1);
        // The contest's one free vote comes back 6 s after it was given.
        row(view, "Dusk").findViewById(R.id.participant_skin_default_vote_button).performClick();
        // waitForLoads lets the refused vote's work settle, so the zero count below is final and
        // not merely early.
        TestHost.waitForLoads();
        assertEquals(0, ContentServer.voteCount("renew-p2"));
        // The deadline is taken from the wall clock after the refused click, so more than six
        // seconds pass before the retry.
        long renewed = System.currentTimeMillis() + 6000;
        TestHost.waitFor("cooldown", () -> System.currentTimeMillis() > renewed);
        row(view, "Dusk").findViewById(R.id.participant_skin_default_vote_button).performClick();
        TestHost.waitFor("renewed vote on the server", () -> ContentServer.voteCount("renew-p2") == 1);
    }

    @Test
    public void endedContestShowsItHasEnded() {
        View view = open("contest-ended").getView();
        // A finished contest switches to its results tab once (this recursed without end before) and lists the result rows
        // (number, title, votes); the time card says it has ended.
        TestHost.waitFor("ended", () -> shown(view).contains("Last year's photos|1: Snow|0|The contest has ended"));
    }

    @Test
    public void ratingBarRatesOnTheServer() {
        View view = open("contest-rating").getView();
        TestHost.waitFor("rating bar", () -> row(view, "Salad") != null);
        BelsatroRatingBar bar = row(view, "Salad").findViewById(R.id.participant_skin_default_rating_bar);
        // The bar must show five stars with click listeners bound; the star at index 3 sends a
        // rating of 4.
        TestHost.waitFor("stars", () -> bar.getChildCount() == 5 && bar.getChildAt(3).hasOnClickListeners());
        bar.getChildAt(3).performClick();
        // String.valueOf turns a null reply from votes into "null", so the contains check simply
        // fails until the rating lands.
        TestHost.waitFor("rating on the server", () -> String.valueOf(ContentServer.votes("rating-p2", BelsatroSettings.user().getMyUserKey())).contains("\"rating\":4"));
    }

    @Test
    public void oneVsOneVotesOnceAndShowsTheResult() {
        View view = open("contest-one-vs-one").getView();
        // Before any vote the percentage slots are empty, which leaves empty segments between the
        // side titles.
        TestHost.waitFor("both sides", () -> shown(view).equals("Duel|Which one wins?|Forest||Sea|"));
        // Votes are hidden until voted, so the higher running number comes first.
        view.findViewById(R.id.belsatro_battle_contest_vote_button_1).findViewById(R.id.belsatro_vote_button_root).performClick();
        // Button 1 sends its vote for duel-p2.
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("duel-p2") == 1);
        // A load still under way may rebind the sides after the vote, in the server's order now that votes show.
        TestHost.waitFor("result", () -> shown(view).equals("Duel|Which one wins?|Forest|100%|Sea|0%") || shown(view).equals("Duel|Which one wins?|Sea|0%|Forest|100%"));
    }

    @Test
    public void pollVoteShowsTheAnswers() throws IOException {
        otherUserVotes("contest-poll", "veri-poll", "poll-p1");
        View view = open("contest-poll").getView();
        // My vote goes to Contests, counted under poll-p2, and sits beside the other user's
        // earlier vote on poll-p1.
        control(view, "Contests", R.id.participant_skin_text_button).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("poll-p2") == 1);
        // The fetched contest counts (the other user's vote) and mine make the totals.
        TestHost.waitFor("result", () -> shown(view).contains("2 answers|Maps|0%|Contests|50%|Articles|50%"));
        // The contest allows one free vote (max_contest), so a second answer is refused.
        control(view, "Articles", R.id.participant_skin_text_button).performClick();
        // After the refused second answer settles, poll-p1 must still hold only the other user's
        // single vote.
        TestHost.waitForLoads();
        assertEquals(1, ContentServer.voteCount("poll-p1"));
    }

    @Test
    public void secondPollAnswerAfterACountFetchCountsMeOnce() throws IOException {
        otherUserVotes("contest-poll-two", "veri-poll-two", "poll-two-p1");
        View first = open("contest-poll-two").getView();
        control(first, "Coffee", R.id.participant_skin_text_button).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("poll-two-p2") == 1);
        // Letting loads finish before destroying makes sure the vote counts are stored in Realm
        // before their update time is rewound.
        TestHost.waitForLoads();
        screen.pause().stop().destroy();
        // Over five minutes later the poll opens again and fetches its counts (2 voters, me among them).
        BelsatroRealmHelper.transaction(r -> {
            // Setting the stored counts' update time to the epoch makes them old enough that the
            // reopened poll fetches them again.
            r.where(VoteCountData.class).equalTo("key", "contest-poll-two").findFirst().setInternalUpdateTime(new Date(0));
        }).runTransactionSync();
        View view = open("contest-poll-two").getView();
        TestHost.waitForLoads();
        control(view, "Juice", R.id.participant_skin_text_button).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("poll-two-p3") == 1);
        TestHost.waitFor("result", () -> shown(view).contains("Juice|33%"));
        assertTrue(shown(view), shown(view).contains("2 answers|"));
    }

    @Test
    public void orderingSavesTheDraggedOrderAndSendsItOnLeaving() {
        List<String> stopped = new ArrayList<>();
        // Wraps the live connection to record each path whose listener is removed, so the test can
        // check that the screen stops listening when destroyed.
        BelsatroSettings.config().setFirebaseConnectionInterface(new BelsatroFirebaseConnection() {
            @Override
            public synchronized void removeListener(String path, Runnable onUpdate) {
                stopped.add(path);
                super.removeListener(path, onUpdate);
            }
        });
        View view = open("contest-ordering").getView();
        RecyclerView list = view.findViewById(R.id.belsatro_contest_ordering_recycler);
        TestHost.waitFor("rows", () -> shown(list).equals("Your top 3|Juice|Cocoa|Tea|Coffee"));
        TestHost.waitForLoads();
        ParticipantOrderingAdapter adapter = (ParticipantOrderingAdapter) list.getAdapter();
        // Drag Tea (row 3) above the "top 3" header, one row at a time as the touch helper moves it.
        for (int k = 3; k > 0; k--) {
            // onItemMove is called with adjacent holders, moving Tea up one place at a time from
            // position 3 to 0; the wait lets the recycler finish layout before the next step looks
            // up holders.
            adapter.onItemMove(list.findViewHolderForAdapterPosition(k), list.findViewHolderForAdapterPosition(k - 1), k, k - 1);
            TestHost.waitFor("move", () -> !list.isComputingLayout());
        }
        view.findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_text).performClick();
        // After submit the list shows ranks, so "1st|Tea" proves the saved order.
        TestHost.waitFor("saved order", () -> shown(list).startsWith("1st|Tea|"));
        screen.pause().stop().destroy();
        assertTrue("the live connection stops with the screen", stopped.contains("contests/contest-ordering"));
        // The order is sent only after the screen is destroyed: the first place, ordering-p2, gets
        // 3 votes and ordering-p3 gets none.
        TestHost.waitFor("first place votes on the server", () -> ContentServer.voteCount("ordering-p2") == 3);
        assertEquals(0, ContentServer.voteCount("ordering-p3"));
    }

    @Test
    public void participantPagerShowsAndVotes() {
        View view = open("contest-default").getView();
        control(view, "Harbour", R.id.participant_skin_default_button).performClick();
        // The participant button starts a new screen activity, which the test builds from that
        // intent to drive the pager.
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        View root = Robolectric.buildActivity(BelsatroScreenActivity.class, next).setup().get().findViewById(android.R.id.content);
        TestHost.waitFor("participant", () -> shown(root).contains("Boats at rest.|Harbour|2|0%|0"));
        root.findViewById(R.id.belsatro_vote_bottom_fragment_vote_button).findViewById(R.id.belsatro_vote_button_root).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("default-p2") == 1);
        TestHost.waitFor("count", () -> shown(root).contains("Harbour|2|100%|1"));
        ((ViewPager2) root.findViewById(R.id.belsatro_participant_fragment_view_pager)).setCurrentItem(2);
        TestHost.waitFor("next participant", () -> shown(root).contains("The old market square.|Square|3"));
    }

    @Test
    public void takePartWithAPickedImageThenEditAndDeleteTheEntry() {
        View view = open("contest-default").getView();
        TestHost.waitFor("header", () -> shown(view).contains("Upload image"));
        // The header's add-image area starts the image picker screen, whose request ID the test
        // answers below.
        view.findViewById(R.id.gig_content_header_add_image_layout).performClick();
        Intent pick = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("select-image", pick.getStringExtra("intent_content_type"));
        // What the image picker reports for the request of that screen.
        BelsatroSettings.image().onImagePicked(pick.getIntExtra("intent_select_image_request_id", 0), "img-logo");
        TestHost.waitFor("entry on the server", () -> serverParticipants("contest-default").contains("img-logo"));
        // The new entry's key, which starts with "entry-", is taken from the participant JSON for
        // the delete step below.
        Matcher entry = Pattern.compile("\"key\":\"(entry-[^\"]+)\"").matcher(serverParticipants("contest-default"));
        assertTrue(entry.find());
        // The contest's reload lists the new entry with its title and image.
        TestHost.waitFor("entry listed", () -> row(view, "Studio logo") != null
                && ((ImageView) row(view, "Studio logo").findViewById(R.id.participant_skin_default_image)).getDrawable() != null);

        // The edit fragment is added directly with the participant key in its arguments; its title
        // field loads Harbour, and after removal the edited title must be found in Realm.
        EditContestParticipantFragment edit = new EditContestParticipantFragment();
        Bundle args = new Bundle();
        args.putString("intent_participant_key", "default-p2");
        edit.setArguments(args);
        // commitNow creates the fragment's view at once, so its title field can be read straight
        // away.
        screen.get().getSupportFragmentManager().beginTransaction().add(R.id.belsatro_screen_popup_container, edit).commitNow();
        EditText title = edit.getView().findViewById(R.id.edit_contest_participant_title);
        TestHost.waitFor("title", () -> title.getText().toString().equals("Harbour"));
        title.setText("Harbour at night");
        screen.get().getSupportFragmentManager().beginTransaction().remove(edit).commitNow();
        TestHost.waitFor("title saved", () -> "Harbour at night".equals(BelsatroRealmHelper.read(r -> BelsatroParticipantData.getContestParticipant(r, "default-p2").getTitle()).getData()));

        // The delete button of one of my entries sends event 13 with its key.
        Message delete = Message.obtain();
        delete.what = 13;
        delete.obj = entry.group(1);
        BelsatroEventService.getInstance().dispatchEvent(delete);
        // After the event is dispatched, both the entry key and its image id must be gone from the
        // server's list.
        TestHost.waitFor("entry deleted", () -> !serverParticipants("contest-default").contains(entry.group(1)));
        assertFalse(serverParticipants("contest-default").contains("img-logo"));
    }

    @Test
    public void inlinePollInAnArticleVotes() {
        View content = openLink("belsatro://article/welcome");
        TestHost.waitFor("inline poll", () -> {
            RecyclerView list = content.findViewById(R.id.belsatro_article_content_recycler);
            // Scrolling through every article item makes each one bind, so the inline poll row can
            // be found wherever it sits.
            for (int k = 0; list != null && k < list.getAdapter().getItemCount(); k++) {
                list.scrollToPosition(k);
            }
            return row(content, "Contests") != null;
        });
        View poll = row(content, "Contests");
        // Climbs the parents from the participant row to the enclosing inline poll view, so the
        // control lookup stays within that poll.
        while (!(poll instanceof BelsatroInlineVotingPollView)) {
            poll = (View) poll.getParent();
        }
        control(poll, "Contests", R.id.participant_skin_text_button).performClick();
        // The inline poll votes on the same participant, poll-p2, as the poll contest screen.
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("poll-p2") == 1);
    }
}
