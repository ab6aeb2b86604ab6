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
    }

    /** Opens the contest as a link does and returns the fragment the contest screen chose. */
    static Fragment open(String key) {
        Intent i = OnBelsatroContentClick.internalUrl("belsatro://contest/" + key).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, i).setup().get();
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
        TestHost.waitFor("count on screen", () -> shown(row(view, "Harbour")).contains("Harbour|1"));
        row(view, "Harbour").findViewById(R.id.participant_skin_default_vote_button).performClick();
        TestHost.waitFor("unvote on the server", () -> ContentServer.voteCount("default-p2") == 0);
        TestHost.waitFor("count on screen", () -> shown(row(view, "Harbour")).contains("Harbour|0"));
    }
}
