/*
 * Shows a single article in a swipe-to-refresh list. The key comes from the arguments, or from
 * saved state when that holds a non-empty key. A Firebase connection on that key triggers reloads,
 * and analytics records open and close against the fragment lifecycle. loadArticle fetches through
 * the SDK and stores the result in article, and updateContent pushes it to the action bar, the
 * article view and sharing. The loading and failed flags are shared by the loaders, the refresh
 * listener and the error listener: failed makes the next load use interval 0, and loading stops
 * refreshes from overlapping.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.AbstractCollection;
import java.util.concurrent.TimeUnit;

public class BelsatroArticleFragment extends BelsatroContentFragment {

    public BelsatroArticleView articleView;

    public SwipeRefreshLayout swipeRefresh;

    public String articleKey;

    public BelsatroArticleData article;

    public boolean loading;
    public boolean failed;

    public View rootView;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_custom_content_fragment;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes side padding because the window width changes on rotation.
        updatePadding();
    }

    @Override
    public final void onLayoutCreated(@NonNull View layoutView, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            articleKey = arguments.getString("intent_article_key");
        }

        if (savedInstanceState != null) {
            String key = savedInstanceState.getString("intent_article_key");
            if (!TextUtils.isEmpty(key)) {
                articleKey = key;
            }
        }

        // Each remote update reloads the article. After a failure the reload passes interval 0
        // instead of the 8-hour interval.
        ArticleFirebaseConnection.init(articleKey)
            .setOnUpdate(() -> loadArticle(failed ? 0 : TimeUnit.HOURS.toMillis(8)))
            .startConnection(this);

        BelsatroAnalytic.event("article")
                        .setAction("open", "close")
                        .addData("key", articleKey)
                        .startObservingLifecycle(this);

        rootView = findViewById(R.id.belsatro_custom_content_fragment_root);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.content_swipe_refresh);
        articleView = (BelsatroArticleView) findViewById(R.id.article_fragment_article_view);

        articleView.setThumbnails(false);
        articleView.setOnErrorListener(errorListener);
        articleView.setAltBackground(rootView);

        BelsatroUtil.color().setupSwipeColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshListener);

        ViewCompat.setNestedScrollingEnabled(articleView, false);

        // The loading phase is shown before the first load, and a successful load or an error
        // switches to the content phase.
        startLoadingPhase();
        loadArticle(failed ? 0 : TimeUnit.HOURS.toMillis(8));
    }

    @Override
    public final void setupShare(BelsatroBaseActivity activity, BelsatroNavigationData data) {

        // When the share setting is off, the superclass share setup is skipped entirely.
        if (!BelsatroSettings.getBoolean(R.bool.belsatro_article_share_enabled)) {
            d("Article share disabled");
            return;
        }

        super.setupShare(activity, data);
    }

    /**
     * The interval is passed straight to the SDK request. loading is set when the request starts
     * and cleared on data or error, which is what refreshListener checks.
     */
    public final void loadArticle(long maxUpdateInterval) {
        BelsatroSDK.getArticle(articleKey)
                   .setUpdateInterval(maxUpdateInterval)
                   .onLoadingStarted(() -> loading = true)
                   .onData(data -> {
                       article = data;
                       // A cached article with no navigation and empty content triggers
                       // loadArticle(0). That retry has interval 0 and skips this check, so the
                       // method recurses at most once.
                       if (maxUpdateInterval > 0 && data != null) {
                           BelsatroNavigationData navigation = data.getNavigation();
                           AbstractCollection<?> content = data.getContent();
                           if (navigation == null && (content == null || content.isEmpty())) {
                               // Cached article is empty, force a fresh load
                               loadArticle(0);
                               return;
                           }
                       }
                       failed = false;
                       startContentPhase();
                       updateContent();
                       loading = false;
                       swipeRefresh.setRefreshing(false);
                   })
                   .onError(errorListener)
                   .load();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // Padding is refreshed even when no article has loaded yet.
        updatePadding();

        AppCompatActivity baseActivity = getBaseActivity();
        // Returns when there is no article or no base activity, so nothing below runs before data
        // arrives or once the fragment has no base activity.
        if (article == null || baseActivity == null) {
            return;
        }
        startContentPhase();
        ActionBar actionBar = baseActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(article.getTitle());
            actionBar.setSubtitle(article.getDescription());
        }

        articleView.update(article);

        // The share data arrives through a callback and is then applied to the activity.
        BelsatroUtil.share().getShare(article, shareData -> {
            applyShare(activity, shareData);
        });
    }

    public final void updatePadding() {
        if (articleView == null) {
            return;
        }
        Context context = articleView.getContext();
        int maxContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int screenWidth = BelsatroUtil.view().getWindowWidth(context);

        // Content is centred within the optimal maximum width, with at least 16dp on each side.
        // For example, a 1200px screen with an 800px maximum gives (1200-800)/2 = 200px. An 820px
        // screen gives 10px, which is raised to 16dp (48px at density 3).
        if (screenWidth <= maxContentWidth) {
            articleView.setRecyclerPadding(0, 0, 0, 0);
        } else {
            int horizontalPadding = (screenWidth - maxContentWidth) / 2;
            int normalHorizontalPadding = BelsatroUtil.view().dpToPx(16);
            horizontalPadding = Math.max(horizontalPadding, normalHorizontalPadding);
            articleView.setRecyclerPadding(horizontalPadding, 0, horizontalPadding, 0);
        }
    }

    /**
     * A pull while a load is already running only stops the spinner. Otherwise it forces a fresh
     * load with interval 0.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        if (!loading) {
            loading = true;
            loadArticle(0);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    };

    /**
     * Marks the load as failed so the next Firebase-triggered reload uses interval 0. It also
     * empties the article view, stops the spinner and leaves the loading phase so the error is
     * visible.
     */
    public final BelsatroSdkHelper.OnErrorListener errorListener = (status, description) -> {
        failed = true;
        loading = false;
        articleView.update((BelsatroArticleData) null);
        swipeRefresh.setRefreshing(false);
        showError(status);
        startContentPhase();
    };
}
