/*
 * Opens articles served by the test server in BelsatroScreenActivity and checks their rows, live
 * updates, refresh, navigation and error handling. open builds a screen, marks its window visible
 * and focused, and waits for a content fragment of the asked type. openArticle adds a wait for the
 * article and keeps the fragment and its recycler in fields for the helpers. row finds a field's
 * adapter position, scrolls to it and waits for its bound holder. nextStarted catches an activity
 * start made either from the activity or from the application context.
 */
package com.belsatro.sdk.activity.content.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.viewholder.ImageVH;
import com.belsatro.sdk.activity.content.article.viewholder.SlidesStackVH;
import com.belsatro.sdk.activity.content.image.BelsatroImageFragment;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.video.BelsatroVideoEmbedView;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Set by openArticle, or directly by the missing-article test. Every test opens its own
     * screen.
     */
    private BelsatroArticleFragment fragment;
    /**
     * The article's content recycler, found inside the fragment's article view by openArticle.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    /** Opens a belsatro:// link in a screen activity as a content click would, and waits for its content fragment. */
    static <F> F open(Intent intent, Class<F> type) {
        ActivityController<BelsatroScreenActivity> screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
        // As the window manager would: the window is shown and has focus.
        screen.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // windowFocusChanged gives the window focus, and the controller's get returns the same
        // activity that was set up above.
        BelsatroScreenActivity activity = screen.windowFocusChanged(true).get();
        // A one-element holder so the waited lambda can keep the fragment it found, which
        // type.cast then returns.
        Object[] f = new Object[1];
        // Waits until the content container holds a fragment of the asked type, using the type's
        // simple name as the wait's label.
        TestHost.waitFor(type.getSimpleName(), () -> type.isInstance(
                f[0] = activity.getSupportFragmentManager().findFragmentById(R.id.belsatro_screen_content_container)));
        return type.cast(f[0]);
    }

    private void openArticle(String key) {
        Intent i = new OnBelsatroContentClick().setInternalUrl("belsatro://article/" + key)
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        fragment = open(i, BelsatroArticleFragment.class);
        // The fragment is placed before its article arrives, so the test waits for the article
        // field too.
        TestHost.waitFor("the article", () -> fragment.article != null);
        list = fragment.articleView.findViewById(R.id.belsatro_article_content_recycler);
    }

    /** The bound holder of the row showing the field with this id. */
    private <H> H row(String fieldId, Class<H> type) {
        // Searches the adapter linearly for the first item with this field id, and throws
        // AssertionError when none has it. Scrolling is needed because the recycler binds holders
        // only for rows in view; findViewHolderForAdapterPosition returns null for the others.
        ArticleAdapter adapter = (ArticleAdapter) list.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (fieldId.equals(((ArticleFieldData) adapter.getItem(p)).getId())) {
                list.scrollToPosition(p);
                // A final copy of the loop index for the lambda.
                int pos = p;
                TestHost.waitFor("row " + fieldId, () -> list.findViewHolderForAdapterPosition(pos) != null);
                return type.cast(list.findViewHolderForAdapterPosition(pos));
            }
        }
        throw new AssertionError("no row " + fieldId);
    }

    private Intent nextStarted() {
        Activity activity = fragment.getActivity();
        Intent[] next = new Intent[1];
        // Each poll checks both the activity's shadow and the application's shadow, because a
        // start through the application context is recorded only on the latter.
        TestHost.waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void articleShowsItsFieldsInOrder() {
        openArticle("welcome");
        ArticleAdapter adapter = (ArticleAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Builds id:HolderClass for every row in adapter order. Going through row binds each row
        // on the way.
        for (int p = 0; p < adapter.getItemCount(); p++) {
            String id = ((ArticleFieldData) adapter.getItem(p)).getId();
            rows.add(id + ":" + row(id, ArticleViewHolder.class).getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("title:TextVH", "hero:ImageVH", "video:VideoVH", "button:ButtonViewHolder",
                "follow:FollowViewHolder", "contest:ContestViewHolder", "inline:VotingViewHolder",
                "inline-grid:VotingGridViewHolder", "inline-poll:VotingPollViewHolder", "participant:ParticipantViewHolder",
                "web:WebEmbedVH", "ad:AdViewHolder", "row:StackVH", "column:StackVH", "gallery:StackVH", "list:StackVH",
                "layers:FieldsFrameVH", "slides:SlidesStackVH", "comment:BelsatroArticleInputVH"), rows);
        // The title field's text joins the title and its body with a blank line, and trim drops
        // any surrounding whitespace.
        assertEquals("Welcome\n\nEverything an article can show.", ((TextView) row("title", TextVH.class).itemView
                .findViewById(R.id.text_content)).getText().toString().trim());
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText appends to found. After this call the single match sits at index 0, so
        // the Stacked match from the next call is at index 1.
        row("column", StackVH.class).itemView.findViewsWithText(found, "One under the other", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        row("column", StackVH.class).itemView.findViewsWithText(found, "Stacked", View.FIND_VIEWS_WITH_TEXT);
        // A text with no style must still get a positive default size rather than zero.
        assertTrue("a text without a style takes the default size", ((TextView) found.get(1)).getTextSize() > 0);
    }

    @Test
    public void articleViewFollowsTheLiveUpdatesOfTheArticleItShows() {
        openArticle("welcome");
        // update switches the same article view to the about article while the fragment stays. One
        // row means about's content is showing.
        fragment.articleView.update("about");
        TestHost.waitFor("the other article", () -> list.getAdapter().getItemCount() == 1);
        int[] updates = {0};
        // The listener is set after the switch, so it counts only later changes.
        fragment.articleView.setOnDataChangeListener(data -> updates[0]++);
        // Pushes a change at articles/about through the configured Firebase connection interface.
        // The view showing about must report it.
        BelsatroSettings.config().getFirebaseConnectionInterface().updateValues("articles/about", Collections.singletonMap("title", "About"));
        TestHost.waitFor("the live update", () -> updates[0] > 0);
    }

    @Test
    public void fieldWithNavigationOpensItsTarget() {
        openArticle("welcome");
        row("button", ButtonViewHolder.class).getCentralView().performClick();
        assertEquals("belsatro://map/city-map", nextStarted().getStringExtra("intent_internal_url"));
    }

    @Test
    public void pullToRefreshFetchesTheArticleAgain() {
        openArticle("welcome");
        // The wait for a later millisecond guarantees that a new fetch gets a strictly greater
        // update time, since times are compared in milliseconds.
        long fetched = fragment.article.getInternalUpdateTime().getTime();
        TestHost.waitFor("a later millisecond", () -> System.currentTimeMillis() > fetched);
        // The refresh listener is called directly rather than through a swipe gesture.
        fragment.refreshListener.onRefresh();
        // Loading must have ended and the update time must have moved past the first fetch.
        TestHost.waitFor("the article fetched again", () -> !fragment.loading
                && fragment.article.getInternalUpdateTime().getTime() > fetched);
    }

    @Test
    public void slidesLoopThroughTheirPages() {
        openArticle("welcome");
        SlidesStackVH slides = row("slides", SlidesStackVH.class);
        // The start index must be even. The pager then has to advance to first + 1 on its own,
        // without any input.
        int first = slides.pager.getCurrentItem();
        assertEquals(0, first % 2);
        TestHost.waitFor("the next slide", () -> slides.pager.getCurrentItem() == first + 1);
        // A ViewPager2's first child is its internal RecyclerView, which holds the page views.
        RecyclerView pages = (RecyclerView) slides.pager.getChildAt(0);
        TestHost.waitFor("the second slide's page", () -> pages.findViewHolderForAdapterPosition(first + 1) != null);
    }

    @Test
    public void imageFieldOpensTheImageFullScreen() {
        openArticle("welcome");
        // The hero image's click starts a screen carrying the image key img-hero.
        row("hero", ImageVH.class).getCentralView().performClick();
        Intent image = nextStarted();
        assertEquals("img-hero", image.getStringExtra("intent_image_key"));
        // The started intent is opened in a new screen through the same helper.
        BelsatroImageFragment shown = open(image, BelsatroImageFragment.class);
        TestHost.waitFor("the image and its title", () -> shown.imageView.getDrawable() != null
                && "Harbour at dawn".contentEquals(shown.titleView.getText()));
    }

    @Test
    public void videoFieldGivesItsPlayerTheUrl() {
        openArticle("welcome");
        VideoVH video = row("video", VideoVH.class);
        // The video row's player is cast to the embed view, which is what the clip URL gets here.
        BelsatroVideoEmbedView player = (BelsatroVideoEmbedView) video.videoView.player;
        // Only the path is checked, because the host part of the URL comes from the test server.
        assertTrue(player.video.getUrl().endsWith("/media/clip.mp4"));
        // Tapping the thumbnail hands the file URL to an ACTION_VIEW intent instead of playing it
        // in place.
        player.findViewById(R.id.belsatro_video_embed_thumbnail_layout).performClick();
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().endsWith("/media/clip.mp4"));
    }

    @Test
    public void followButtonFollowsAndUnfollows() {
        openArticle("welcome");
        FollowViewHolder follow = row("follow", FollowViewHolder.class);
        TextView button = follow.follow.findViewById(R.id.follow_button_button);
        assertEquals("Follow news", button.getText().toString());
        button.performClick();
        // Following is asynchronous. The topic state and the button text are waited for together,
        // and the second click reverses both.
        TestHost.waitFor("following", () -> BelsatroTopicManager.isFollowing("studio-news")
                && "Unfollow news".contentEquals(button.getText()));
        button.performClick();
        TestHost.waitFor("not following", () -> !BelsatroTopicManager.isFollowing("studio-news")
                && "Follow news".contentEquals(button.getText()));
    }

    @Test
    public void adFieldShowsTheAdAndOpensItsNavigation() {
        openArticle("welcome");
        AdViewHolder ad = row("ad", AdViewHolder.class);
        // The ad view's first child is its image. The image is loaded asynchronously before the
        // click is checked.
        ImageView image = (ImageView) ad.adView.getChildAt(0);
        TestHost.waitFor("the ad image", () -> image.getDrawable() != null);
        ad.adView.performClick();
        assertEquals("belsatro://shop/shop-consumable", nextStarted().getStringExtra("intent_internal_url"));
    }

    @Test
    public void textFieldTakesItsFontFromTheServer() {
        openArticle("welcome");
        TextView title = row("title", TextVH.class).itemView.findViewById(R.id.text_content);
        // A fresh TextView gives the platform default typeface. The title's typeface must differ
        // from it by identity once the fetched font is applied.
        Typeface plain = new TextView(fragment.getActivity()).getTypeface();
        TestHost.waitFor("the fetched font", () -> title.getTypeface() != plain);
    }

    @Test
    public void missingArticleShowsTheErrorAndNoRows() {
        Intent i = new OnBelsatroContentClick().setInternalUrl("belsatro://article/missing")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        fragment = open(i, BelsatroArticleFragment.class);
        // For a missing article, the fragment sets failed and shows the error popup in the popup
        // container.
        TestHost.waitFor("the error popup", () -> fragment.failed && fragment.getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.belsatro_screen_popup_container) instanceof BelsatroPopupFragment);
        RecyclerView rows = fragment.articleView.findViewById(R.id.belsatro_article_content_recycler);
        // The error leaves no rows and clears the loading flag.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertFalse(fragment.loading);
    }

    @Test
    public void videoLinksPlayInTheirEmbedPlayers() {
        openArticle("welcome");
        BelsatroVideoView view = row("video", VideoVH.class).videoView;
        // The SDK's own Gson is used, so the video JSON is parsed the same way as stored data.
        Gson gson = BelsatroRealm.getGsonParser();
        // A Vimeo page link is turned into the Vimeo player URL. The numeric video id from the
        // link goes into its path, and fixed player options go into the query.
        view.setVideoData(gson.fromJson("{\"url\":\"https://vimeo.com/76979871\"}", BelsatroVideoData.class));
        BelsatroVideoEmbedView player = (BelsatroVideoEmbedView) view.player;
        assertEquals("https://player.vimeo.com/video/76979871?title=0&byline=0&playsinline=1&responsive=0",
                shadowOf(player.webEmbed.getWebView()).getLastLoadedUrl());
        // A YouTube short link with an image first loads about:blank. The embed URL for id abc123
        // is loaded only when the thumbnail is tapped.
        view.setVideoData(gson.fromJson("{\"url\":\"http://youtu.be/abc123\",\"image\":{\"key\":\"img-hero\"}}",
                BelsatroVideoData.class));
        assertEquals("about:blank", shadowOf(player.webEmbed.getWebView()).getLastLoadedUrl());
        player.thumbnailLayout.performClick();
        assertEquals("https://www.youtube.com/embed/abc123?enablejsapi=1&playsinline=1&rel=0&fs=1&autoplay=0&modestbranding=1",
                shadowOf(player.webEmbed.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void emptyCachedArticleIsFetchedAgain() {
        // Stores an article that has a key and a title but no content before the screen opens.
        BelsatroArticleData empty = BelsatroArticleData.read(new JsonReader(new StringReader("{\"key\":\"about\",\"title\":\"About\"}")));
        // The transaction runs synchronously, so the stored article is in place before openArticle
        // reads it.
        BelsatroRealmHelper.transaction(r -> {
            r.copyToRealmOrUpdate(empty);
        }).runTransactionSync();
        openArticle("about");
        // The fragment must treat the stored article as empty and fetch it again, ending with one
        // content field and one row.
        TestHost.waitFor("the fetched content", () -> fragment.article.getContent() != null
                && fragment.article.getContent().size() == 1 && list.getAdapter().getItemCount() == 1);
    }
}
