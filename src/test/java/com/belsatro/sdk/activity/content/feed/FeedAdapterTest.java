/*
 * Loads the news feed from the test server so its articles are stored, then builds a
 * BelsatroFeedAdapter by hand in a bare FragmentActivity. It checks the article thumbnail rows and
 * an ad row. load runs any SDK helper and waits for its first non-null data, which the test also
 * uses to read stored articles without a fetch.
 */
package com.belsatro.sdk.activity.content.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    /**
     * The onData callback fills an AtomicReference, and the wait runs until it holds a value. A
     * helper that only delivers null keeps the wait going.
     */
    private static <T> T load(com.belsatro.sdk.BelsatroSdkHelper<T> helper) {
        AtomicReference<T> got = new AtomicReference<>();
        helper.onData(got::set).load();
        TestHost.waitFor("data", () -> got.get() != null);
        return got.get();
    }

    /** The feed's articles as thumbnail cards, and an ad row known only by its key, loaded by FetchAdData. */
    @Test
    public void feedRowsShowArticleThumbnailsAndTheAd() {
        // The feed is loaded only for its side effect of storing its articles.
        load(BelsatroSDK.getFeed("news"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        BelsatroFeedAdapter adapter = new BelsatroFeedAdapter();
        // The ad data carries only its key. The ad's image and navigation are loaded later, when
        // the row binds.
        adapter.adData = BelsatroRealm.getGsonParser().fromJson("{\"key\":\"ad-banner\"}", AdData.class);
        for (String key : new String[] {"welcome", "about"}) {
            // Stored by the feed: served from the store without another fetch.
            adapter.add(key, load(BelsatroSDK.getArticle(key).setUpdateInterval(TimeUnit.DAYS.toMillis(1)).onLoadingStarted(() -> {
                // Any fetch of the article fails the test. With a one-day update interval, the
                // copy stored by the feed must be served.
                throw new AssertionError("article " + key + " was not stored by the feed");
            })), 0);
        }
        // The ad row is added with no article and becomes the third row, at position 2.
        adapter.add("ad", (BelsatroArticleData) null, 4);
        list.setAdapter(adapter);
        // Waits for position 2, the last row, so every row has been bound.
        TestHost.waitFor("the rows", () -> list.findViewHolderForAdapterPosition(2) != null);

        BelsatroFeedAdapter.ContentThumbnailVH welcome = (BelsatroFeedAdapter.ContentThumbnailVH) list.findViewHolderForAdapterPosition(0);
        // The article row shows its article in thumbnail mode, and welcome's title appears exactly
        // once.
        assertTrue(welcome.articleView.isThumbnails());
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        welcome.articleView.findViewsWithText(shown, "Welcome", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // Rebound to the article without a thumbnail style, the card drops welcome's background.
        adapter.onBindViewHolder(welcome, 1);
        assertFalse(welcome.cardView.getBackground() instanceof android.graphics.drawable.GradientDrawable);
        BelsatroFeedAdapter.FeedAdVH ad = (BelsatroFeedAdapter.FeedAdVH) list.findViewHolderForAdapterPosition(2);
        ImageView image = (ImageView) ad.adView.getChildAt(0);
        TestHost.waitFor("the ad image", () -> image.getDrawable() != null);
        // Clicking the ad starts a screen on the ad's navigation link.
        ad.adView.performClick();
        assertEquals("belsatro://shop/shop-consumable", shadowOf(activity).getNextStartedActivity().getStringExtra("intent_internal_url"));
    }
}
