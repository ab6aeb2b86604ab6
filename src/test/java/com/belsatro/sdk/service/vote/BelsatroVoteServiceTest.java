/*
 * Checks BelsatroVoteService against the server: votes that pass the contest rules, ratings, votes
 * that are refused, and a signed-out vote. Each test loads the contest and its participants first,
 * then casts votes through the singleton service. Every test passes the shared errorListener,
 * which appends one error code per refusal. The refused helper casts a vote and consumes exactly
 * one code, so the codes are checked in the order the votes were cast. ContentServer.voteCount and
 * votes show what actually reached the server.
 */
package com.belsatro.sdk.service.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.TestHost;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** The vote service: votes that pass the rules reach the server; the others are refused with their codes. */
@RunWith(RobolectricTestRunner.class)
public class BelsatroVoteServiceTest {

    /**
     * A copy-on-write list lets the listener add codes while the test thread polls the list and
     * removes entries from it.
     */
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    /**
     * A refusal without a JSON body is recorded as 0; otherwise optInt reads error_code, which
     * also gives 0 when that field is absent.
     */
    private final VoteErrorListener errorListener = (contest, participant, json) -> errors.add(json == null ? 0 : json.optInt("error_code"));

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    /**
     * Waits until both the contest and its participant list have delivered data, so the vote
     * service sees the contest before any vote is cast.
     */
    private static void loadContest(String key) {
        AtomicReference<Object> contest = new AtomicReference<>();
        AtomicReference<Object> participants = new AtomicReference<>();
        BelsatroSDK.getContest(key).onData(contest::set).load();
        BelsatroSDK.getContestParticipants(key).onData(participants::set).load();
        TestHost.waitFor("contest " + key, () -> contest.get() != null && participants.get() != null);
    }

    /**
     * Casts a vote without a success listener, waits for the first recorded error and removes it.
     * Removing it leaves the list empty for the next call, so each call waits for a fresh code.
     */
    private void refused(String contestKey, String participantKey, int code) {
        BelsatroVoteService.getInstance().setVote(contestKey, participantKey, null, errorListener);
        TestHost.waitFor("error " + code, () -> !errors.isEmpty());
        assertEquals(code, (int) errors.remove(0));
    }

    @Test
    public void allowedVoteReachesTheServerAndIsCounted() {
        TestHost.signInAnonymously();
        loadContest("contest-default");
        AtomicInteger change = new AtomicInteger();
        AtomicLong shown = new AtomicLong();
        // The change listener receives the number of votes added and the participant; the test
        // keeps both to compare with the server.
        BelsatroVoteService.getInstance().setVote("contest-default", "default-p1", (c, p, votes) -> {
            change.set(votes);
            shown.set(p.getVoteCountData().getTotalVoteCount());
        }, errorListener);
        // The vote is asynchronous, so the test waits until the server counts one vote for
        // default-p1.
        TestHost.waitFor("the vote on the server", () -> ContentServer.voteCount("default-p1") == 1);
        assertEquals(1, change.get());
        assertEquals("the participant's count shows the vote", 1, shown.get());
        // The server's vote record for this user must show a single free vote.
        assertTrue(ContentServer.votes("default-p1", BelsatroSettings.user().getMyUserKey()).contains("\"free\":1"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void ratingReachesTheServerAndReplacesTheLastOne() {
        TestHost.signInAnonymously();
        loadContest("contest-rating");
        String me = BelsatroSettings.user().getMyUserKey();
        // Two ratings from the same user on one participant; each wait reads the server record,
        // and String.valueOf turns a missing record into the text "null" instead of failing.
        BelsatroVoteService.getInstance().setRating("contest-rating", "rating-p1", 4, null, null, errorListener);
        TestHost.waitFor("the rating", () -> String.valueOf(ContentServer.votes("rating-p1", me)).contains("\"rating\":4"));
        BelsatroVoteService.getInstance().setRating("contest-rating", "rating-p1", 2, null, null, errorListener);
        TestHost.waitFor("the new rating", () -> String.valueOf(ContentServer.votes("rating-p1", me)).contains("\"rating\":2"));
        // A count of 2 after ratings of 4 and 2 matches only the later rating, not their sum of 6.
        assertEquals(2, ContentServer.voteCount("rating-p1"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void votesAgainstTheRulesAreRefusedWithTheirCodes() {
        TestHost.signInAnonymously();
        loadContest("contest-default");
        loadContest("contest-one-vs-one");
        BelsatroVoteService.getInstance().setVote("contest-default", "default-p1", null, errorListener);
        BelsatroVoteService.getInstance().setVote("contest-one-vs-one", "duel-p1", null, errorListener);
        // Both first votes must be counted before the refusals, so the refused votes are judged
        // against votes the server already holds.
        TestHost.waitFor("the first votes", () -> ContentServer.voteCount("default-p1") == 1 && ContentServer.voteCount("duel-p1") == 1);

        // one free vote per participant; paid votes allowed: buy more
        refused("contest-default", "default-p1", 449);
        // one free vote in the contest, no paid votes
        refused("contest-one-vs-one", "duel-p2", 450);
        // a finished contest
        BelsatroRealmHelper.transaction(realm -> {
            // Writes a contest whose end time has already passed straight into Realm, together
            // with one participant of it, without going through the server.
            realm.copyToRealmOrUpdate(BelsatroRealm.getGsonParser().fromJson(
                    "{key:'closed',contest_config:{anonymous_voting:true,start:'2020-01-01T00:00:00Z',end:'2021-01-01T00:00:00Z'}}", BelsatroContestData.class));
            realm.copyToRealmOrUpdate(BelsatroRealm.getGsonParser().fromJson("{key:'closed-p1',contest_key:'closed'}", BelsatroParticipantData.class));
        }).runTransactionSync();
        refused("closed", "closed-p1", 452);

        // The refused votes never reached the server: default-p1 still has one vote and duel-p2
        // has none.
        assertEquals(1, ContentServer.voteCount("default-p1"));
        assertEquals(0, ContentServer.voteCount("duel-p2"));
    }

    @Test
    public void signedOutVoteAsksForLogin() {
        // No sign-in here, so the vote is cast by a signed-out user.
        loadContest("contest-default");
        AtomicReference<String> unauthorised = new AtomicReference<>();
        BelsatroVoteService.getInstance().setUnAuthorizedVoteListener(unauthorised::set);
        // A signed-out refusal carries no JSON, so the error listener records 0, while the
        // unauthorised listener receives the contest key.
        refused("contest-default", "default-p1", 0);
        TestHost.waitFor("the login request", () -> "contest-default".equals(unauthorised.get()));
        assertEquals(0, ContentServer.voteCount("default-p1"));
    }
}
