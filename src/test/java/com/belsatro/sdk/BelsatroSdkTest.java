package com.belsatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.TestHost;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.request.convention.FetchConventionTimeslots;
import com.belsatro.sdk.service.web.request.convo.FetchConvoMessages;
import com.belsatro.sdk.service.web.request.convo.FetchMyConvoChannels;
import com.belsatro.sdk.service.web.request.convo.PostConvoChannel;
import com.belsatro.sdk.service.web.request.convo.PostConvoMessage;
import com.belsatro.sdk.service.web.request.sup.PostSUP;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

/** The SDK's data API as host code calls it, and its getters and requests for feed, convention, convo and SUP. */
@RunWith(RobolectricTestRunner.class)
public class BelsatroSdkTest {

    /**
     * Before each test the server data is reset and Realm is emptied, so fetch counts and stored
     * rows start from zero.
     */
    @Before
    public void setUp() {
        TestHost.startServer();
    }

    /** Loads the helper and returns what onData gave; counts the server fetches it started. */
    private static <T> T load(BelsatroSdkHelper<T> helper, AtomicInteger fetches) {
        // The wait ends only on a non-null value, so a helper whose data is null makes this time
        // out rather than return.
        AtomicReference<Object> got = new AtomicReference<>();
        helper.onLoadingStarted(fetches::incrementAndGet).onData(got::set).load();
        TestHost.waitFor("data", () -> got.get() != null);
        // The cast is unchecked; onData's value is trusted to be a T.
        return (T) got.get();
    }

    private static boolean run(OkCommand<?, ?> request) {
        // Stays null until the listener runs, then holds the request's success flag.
        AtomicReference<Boolean> done = new AtomicReference<>();
        request.setOnAfterRequestListener(done::set).runRequest();
        // The request ID names the wait in the timeout message.
        TestHost.waitFor(request.getRequestID(), () -> done.get() != null);
        return done.get();
    }

    private static long count(Class<? extends io.realm.RealmModel> type, String field, String value) {
        return BelsatroRealmHelper.<Long>read((Realm realm) -> realm.where(type).equalTo(field, value).count()).getData();
    }

    @Test
    public void dataApiFetchesThenServesFromRealmUntilStale() {
        // The first load fetches once, and the second is served from Realm with no fetch. An
        // update interval of 0 marks the stored article as stale, so the third load fetches again
        // and the count becomes 2.
        AtomicInteger fetches = new AtomicInteger();
        assertEquals("About", load(BelsatroSDK.getArticle("about"), fetches).getTitle());
        assertEquals(1, fetches.get());
        assertEquals("About", load(BelsatroSDK.getArticle("about"), fetches).getTitle());
        assertEquals(1, fetches.get());
        assertEquals("About", load(BelsatroSDK.getArticle("about").setUpdateInterval(0), fetches).getTitle());
        assertEquals(2, fetches.get());

        AtomicInteger error = new AtomicInteger();
        // It starts as "unset", so assertNull proves onData really ran and passed null, rather
        // than never being called.
        AtomicReference<String> data = new AtomicReference<>("unset");
        BelsatroSDK.getArticle("missing").onData(a -> data.set(a == null ? null : a.getKey())).onError((code, msg) -> error.set(code)).load();
        TestHost.waitFor("the error", () -> error.get() != 0);
        // A key the server lacks reports 404 through onError.
        assertEquals(404, error.get());
        assertNull(data.get());
    }

    @Test
    public void feedAndFeedPageStoreTheirArticles() {
        // Loading the feed also stores its article "welcome", and the page "news:1" stores itself
        // and the article "about".
        assertNotNull(load(BelsatroSDK.getFeed("news"), new AtomicInteger()));
        assertEquals(1, count(BelsatroArticleData.class, "key", "welcome"));
        assertNotNull(load(BelsatroSDK.getFeedPage("news", "news:1", null), new AtomicInteger()));
        assertEquals(1, count(BelsatroFeedPageData.class, "feedKey", "news"));
        assertEquals(1, count(BelsatroArticleData.class, "key", "about"));
    }

    @Test
    public void conventionAndItsTimeslots() {
        assertNotNull(load(BelsatroSDK.getConvention("expo"), new AtomicInteger()));
        assertTrue(run(new FetchConventionTimeslots("expo", null)));
        // The timeslot request stores three slots under the convention key "expo".
        assertEquals(3, count(BelsatroTimeSlotData.class, "conventionKey", "expo"));
    }

    @Test
    public void convoChannelMessagesAndReplies() {
        assertNotNull(load(BelsatroSDK.getConvo("assistant"), new AtomicInteger()));
        // The session is needed before posting a channel; the convo itself loads while signed out.
        TestHost.signInAnonymously();
        PostConvoChannel channel = new PostConvoChannel("assistant", "Help");
        assertTrue(run(channel));
        assertTrue(run(new PostConvoMessage("Hello", channel.getChannelKey())));
        // One posted message yields two stored messages for the channel, so something besides the
        // post adds one.
        assertEquals(2, count(ConvoMessageData.class, "channelKey", channel.getChannelKey()));
        // Deleting the local rows means the next two fetches must rebuild the channel and both
        // messages from the server.
        BelsatroRealmHelper.transaction(realm -> {
            realm.where(ConvoChannelData.class).findAll().deleteAllFromRealm();
            realm.where(ConvoMessageData.class).findAll().deleteAllFromRealm();
        }).runTransactionSync();
        assertTrue(run(new FetchMyConvoChannels("assistant")));
        assertEquals(1, count(ConvoChannelData.class, "key", channel.getChannelKey()));
        assertTrue(run(new FetchConvoMessages(channel.getChannelKey())));
        assertEquals(2, count(ConvoMessageData.class, "channelKey", channel.getChannelKey()));
    }

    @Test
    public void supPublishesAnArticle() {
        // Publishing a SUP needs a session.
        TestHost.signInAnonymously();
        JsonObject article = new JsonObject();
        article.addProperty("key", "sup-news");
        article.addProperty("title", "Breaking");
        assertTrue(run(new PostSUP("studio-sup", article, true, "Read now", null)));
        // The article posted through the SUP can then be read back by key like any other article.
        assertEquals("Breaking", load(BelsatroSDK.getArticle("sup-news"), new AtomicInteger()).getTitle());
    }
}
