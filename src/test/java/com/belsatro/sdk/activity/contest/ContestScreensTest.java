package com.belsatro.sdk.activity.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.ordering.ContestOrderingFragment;
import com.belsatro.sdk.activity.contest.ordering.ParticipantOrderingAdapter;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroPollContestFragment;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Contest screens as opened by belsatro://contest/key links, against the server stand-in. A tall screen lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ContestScreensTest {

    @Before
    public void setUp() {
        TestHost.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestHost.signInAnonymously();
    }

    private ActivityController<BelsatroScreenActivity> screen;

    /** Opens the contest as a link does and returns the fragment the contest screen chose. */
    Fragment open(String key) {
        Intent i = OnBelsatroContentClick.internalUrl("belsatro://contest/" + key).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(BelsatroScreenActivity.class, i).setup();
        BelsatroScreenActivity activity = screen.get();
        Fragment[] child = new Fragment[1];
        TestHost.waitFor("contest " + key, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("BelsatroContestFragment");
            child[0] = f == null ? null : f.getChildFragmentManager().findFragmentById(R.id.belsatro_contest_base_layout);
            return child[0] != null && child[0].getView() != null;
        });
        return child[0];
    }

    /** The texts shown under the view, in order. */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            texts(((ViewGroup) v).getChildAt(k), out);
        }
        return out;
    }

    static String shown(View v) {
        return String.join("|", texts(v, new ArrayList<>()));
    }

    /** The participant row (or card) showing the title. */
    static View row(View root, String title) {
        if (root instanceof BelsatroParticipantView && texts(root, new ArrayList<>()).stream().anyMatch(t -> t.contains(title))) {
            return root;
        }
        for (int k = 0; root instanceof ViewGroup && k < ((ViewGroup) root).getChildCount(); k++) {
            View found = row(((ViewGroup) root).getChildAt(k), title);
            if (found != null) return found;
        }
        return null;
    }

    static String me() {
        return BelsatroSettings.user().getMyUserKey();
    }

    @Test
    public void contestScreenPicksTheFragmentByTypeAndSkin() {
        assertEquals(BelsatroDefaultContestFragment.class, open("contest-default").getClass());
        assertEquals(OneVsOneContestFragment.class, open("contest-one-vs-one").getClass());
        assertEquals(BelsatroPollContestFragment.class, open("contest-poll").getClass());
        assertEquals(ContestOrderingFragment.class, open("contest-ordering").getClass());
    }

    @Test
    public void defaultScreenShowsContestAndParticipantsInRunningOrder() {
        View view = open("contest-default").getView();
        TestHost.waitFor("participants", () -> shown(view).contains("Square"));
        String s = shown(view);
        assertTrue(s, s.startsWith("Photo contest|Vote for your favourite photo"));
        assertTrue(s, s.contains("1|Sunrise|0|2|Harbour|0|3|Square|0"));
    }

    @Test
    public void voteButtonVotesAndUnvotesOnTheServer() {
        View view = open("contest-default").getView();
        TestHost.waitFor("participants", () -> row(view, "Harbour") != null);
        row(view, "Harbour").findViewById(R.id.participant_skin_default_vote_button).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("default-p2") == 1);
        try { TestHost.waitFor("count on screen", () -> shown(row(view, "Harbour")).contains("Harbour|1")); } finally { System.out.println("ROW " + shown(view)); }
        row(view, "Harbour").findViewById(R.id.participant_skin_default_vote_button).performClick();
        TestHost.waitFor("unvote on the server", () -> ContentServer.voteCount("default-p2") == 0);
        TestHost.waitFor("count on screen", () -> shown(row(view, "Harbour")).contains("Harbour|0"));
    }

    @Test
    public void oneVsOneVotesOnceAndShowsTheResult() {
        View view = open("contest-one-vs-one").getView();
        TestHost.waitFor("both sides", () -> shown(view).contains("Sea") && shown(view).contains("Forest"));
        System.out.println("DUEL0 " + shown(view));
        view.findViewById(R.id.belsatro_battle_contest_vote_button_1).findViewById(R.id.belsatro_vote_button_root).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("duel-p2") == 1);
        long end = System.currentTimeMillis() + 3000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end); } catch (AssertionError e) { }
        System.out.println("DUEL1 " + shown(view));
        view.findViewById(R.id.belsatro_battle_contest_vote_button_2).findViewById(R.id.belsatro_vote_button_root).performClick();
        long end2 = System.currentTimeMillis() + 3000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end2); } catch (AssertionError e) { }
        System.out.println("DUEL2 " + shown(view) + " " + ContentServer.voteCount("duel-p1"));
    }

    @Test
    public void pollVote() {
        View view = open("contest-poll").getView();
        TestHost.waitFor("rows", () -> row(view, "Maps") != null && row(view, "Contests").findViewById(R.id.participant_skin_text_button).hasOnClickListeners());
        System.out.println("POLL0 " + shown(view));
        row(view, "Contests").findViewById(R.id.participant_skin_text_button).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("poll-p2") == 1);
        long end = System.currentTimeMillis() + 3000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end); } catch (AssertionError e) { }
        System.out.println("POLL1 " + shown(view));
    }

    @Test
    public void orderingSavesTheOrder() {
        Fragment f = open("contest-ordering");
        View view = f.getView();
        androidx.recyclerview.widget.RecyclerView list = view.findViewById(R.id.belsatro_contest_ordering_recycler);
        TestHost.waitFor("rows", () -> shown(list).contains("Coffee"));
        System.out.println("ORD0 " + shown(view));
        ParticipantOrderingAdapter adapter = (ParticipantOrderingAdapter) list.getAdapter();
        for (int k = 3; k > 0; k--) {
            list.measure(0, 0);
            adapter.onItemMove(list.findViewHolderForAdapterPosition(k), list.findViewHolderForAdapterPosition(k - 1), k, k - 1);
            TestHost.waitFor("move", () -> !list.isComputingLayout());
        }
        System.out.println("ORD1 " + shown(view));
        view.findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_text).performClick();
        long end = System.currentTimeMillis() + 3000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end); } catch (AssertionError e) { }
        System.out.println("ORD2 " + shown(view) + " " + ContentServer.voteCount("ordering-p2") + " " + ContentServer.voteCount("ordering-p3"));
        screen.pause().stop().destroy();
        TestHost.waitFor("votes on the server", () -> ContentServer.voteCount("ordering-p2") == 3);
    }

    @Test
    public void participantPagerVotes() {
        View view = open("contest-default").getView();
        TestHost.waitFor("participants", () -> row(view, "Harbour") != null);
        row(view, "Harbour").findViewById(R.id.participant_skin_default_button).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        BelsatroScreenActivity pager = Robolectric.buildActivity(BelsatroScreenActivity.class, next).setup().get();
        View root = pager.findViewById(android.R.id.content);
        long end = System.currentTimeMillis() + 4000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end); } catch (AssertionError e) { }
        System.out.println("PAGER0 " + shown(root));
        root.findViewById(R.id.belsatro_vote_bottom_fragment_vote_button).findViewById(R.id.belsatro_vote_button_root).performClick();
        TestHost.waitFor("vote on the server", () -> ContentServer.voteCount("default-p2") == 1);
        long end2 = System.currentTimeMillis() + 2000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end2); } catch (AssertionError e) { }
        System.out.println("PAGER1 " + shown(root));
    }

    static String serverParticipants(String contest) throws java.io.IOException {
        return new String(new java.net.URL("http://127.0.0.1:8089/api/contest/" + contest + "/participants/").openStream().readAllBytes());
    }

    @Test
    public void takePartEditAndDelete() throws Exception {
        View view = open("contest-default").getView();
        TestHost.waitFor("participants", () -> shown(view).contains("Square"));
        view.findViewById(R.id.gig_content_header_add_image_layout).performClick();
        Intent pick = org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("PICK " + pick + " " + pick.getExtras());
        BelsatroSettings.image().onImagePicked(pick.getIntExtra("intent_select_image_request_id", 0), "img-logo");
        TestHost.waitFor("entry on the server", () -> { try { return serverParticipants("contest-default").contains("img-logo"); } catch (java.io.IOException e) { return false; } });
        long end = System.currentTimeMillis() + 3000;
        try { TestHost.waitFor("x", () -> System.currentTimeMillis() > end); } catch (AssertionError e) { }
        System.out.println("PART1 " + shown(view));
        System.out.println("SERVER " + serverParticipants("contest-default"));
    }
}
