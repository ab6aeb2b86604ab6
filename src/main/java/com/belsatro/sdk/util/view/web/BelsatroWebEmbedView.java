/*
 * Hosts a WebView inside a FrameLayout and loads into it either embed HTML, wrapped in a minimal
 * page, or a URL; update picks between them and reset blanks the page. The page's behaviour is
 * tuned through two clients owned by the view. BelsatroWebViewClient reacts to link taps and
 * finished loads, and BelsatroWebChromeClient supplies the video poster and moves a page's
 * full-screen view onto the activity's window. Callers configure the clients through the getters,
 * since their flags are read only when links are tapped or pages finish loading.
 */
package com.belsatro.sdk.util.view.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONObject;

/**
 * Shows web content, given as embed HTML or as a URL, in a WebView with JavaScript on.
 */
public class BelsatroWebEmbedView extends FrameLayout {

    private final WebView webView;
    private final BelsatroWebViewClient webViewClient = new BelsatroWebViewClient();
    private final BelsatroWebChromeClient webChromeClient = new BelsatroWebChromeClient();

    public BelsatroWebEmbedView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public BelsatroWebEmbedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page's media start without a user tap, e.g. when autoPlay plays the video after
        // a load.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Full width, with the height following the content; setWebViewToMaxSize switches it to
        // filling the frame.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Embed HTML wins over the URL. Without either the view is reset.
     */
    public void update(@Nullable BelsatroWebContent webContent) {
        String embed = webContent != null ? webContent.getEmbed() : null;
        String url = webContent != null ? webContent.getUrl() : null;
        // Null content counts as having neither embed nor URL.
        if (!CTextUtils.isEmpty(embed)) {
            updateWithEmbed(embed);
        } else if (!CTextUtils.isEmpty(url)) {
            updateWithUrl(url);
        } else {
            reset();
        }
    }

    public void updateWithEmbed(String html) {
        // With a null base URL, relative links in the embed have no base to resolve against. The
        // viewport tag and zero margins make the content fit the view width, and iframes, videos
        // and images are kept within it.
        webView.loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:0;}iframe,video,img{max-width:100%;}</style></head><body>"
                + html + "</body></html>", "text/html", "utf-8", null);
    }

    /**
     * A null or empty URL resets the view.
     */
    public void updateWithUrl(@Nullable String url) {
        if (CTextUtils.isEmpty(url)) {
            reset();
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Stops any loading and playback and leaves an empty page.
     */
    public void reset() {
        webView.stopLoading();
        webView.loadUrl("about:blank");
    }

    /**
     * Size and background colour from the style; no background colour gives a transparent page.
     */
    public void applyStyle(@Nullable BelsatroStyle style) {
        String bgColor = style != null ? style.getBgColor() : null;
        webView.setBackgroundColor(CTextUtils.isEmpty(bgColor) ? Color.TRANSPARENT : BelsatroUtil.color().hexToColor(bgColor));
        // The style's size is applied to the WebView, not to this frame.
        BelsatroUtil.view(webView).setViewSize(style);
    }

    /**
     * Adds the CSS as a style element to the loaded page.
     */
    public void injectCSS(String css) {
        // JSONObject.quote turns the CSS into an escaped JavaScript string literal, so quotes and
        // line breaks in it cannot end the script. This only takes effect on a page that is
        // already loaded and has a head.
        webView.evaluateJavascript("(function(){var s=document.createElement('style');s.innerHTML="
                + JSONObject.quote(css) + ";document.head.appendChild(s);})();", null);
    }

    public void setWebViewToMaxSize() {
        webView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Also paints the page itself, which is otherwise white.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    public WebView getWebView() {
        return webView;
    }

    public BelsatroWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public BelsatroWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * Static, so it holds no reference to the view; its chainable flags are read on each link tap
     * and each finished load.
     */
    public static class BelsatroWebViewClient extends WebViewClient {

        private boolean openLinksInBrowser;
        private boolean autoPlay;
        private boolean forceFullscreen;
        private BelsatroResultListener<String> onPageLoaded;

        /**
         * Links the user taps then open outside the app instead of inside the embed.
         */
        public BelsatroWebViewClient setOpenLinksInBrowser(boolean openLinksInBrowser) {
            this.openLinksInBrowser = openLinksInBrowser;
            return this;
        }

        public BelsatroWebViewClient setOnPageLoaded(BelsatroResultListener<String> onPageLoaded) {
            this.onPageLoaded = onPageLoaded;
            return this;
        }

        /**
         * Plays the page's video as soon as a page has loaded.
         */
        public BelsatroWebViewClient setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * Puts the page's video in full screen as soon as a page has loaded.
         */
        public BelsatroWebViewClient setForceFullscreen(boolean forceFullscreen) {
            this.forceFullscreen = forceFullscreen;
            return this;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only top-level navigations the user tapped leave the app; navigations without a
            // gesture and subframe loads stay in the WebView. Returning true stops the WebView
            // from loading the URL itself.
            if (openLinksInBrowser && request.isForMainFrame() && request.hasGesture()) {
                new OnBelsatroContentClick().setTarget("web").setWebUrl(request.getUrl().toString())
                        .setOpenInBrowser(true).openContent();
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (onPageLoaded != null) {
                // Runs on every finished page, including the about:blank load from reset, and
                // receives that page's URL.
                onPageLoaded.onResult(url);
            }
            if (autoPlay) {
                BelsatroUtil.web().jsPlayVideo(view);
            }
            if (forceFullscreen) {
                BelsatroUtil.web().evaluateJavascript(view,
                        "var v=document.querySelector('video');if(v&&v.requestFullscreen){v.requestFullscreen();}");
            }
        }
    }

    /**
     * An inner class, unlike the view client, because it needs this view's context to find the
     * activity.
     */
    public class BelsatroWebChromeClient extends WebChromeClient {

        private Bitmap customPoster;
        private boolean fullScreenToggleEnabled = true;
        private View customView;
        private CustomViewCallback customViewCallback;

        /**
         * Shown in place of the page's video before it plays.
         */
        public void setCustomPoster(Bitmap customPoster) {
            this.customPoster = customPoster;
        }

        /**
         * While disabled, the page's own full-screen button does nothing.
         */
        public void setFullScreenToggleEnabled(boolean fullScreenToggleEnabled) {
            this.fullScreenToggleEnabled = fullScreenToggleEnabled;
        }

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            return customPoster != null ? customPoster : super.getDefaultVideoPoster();
        }

        /**
         * The page's full-screen view covers the activity's window until the page leaves full
         * screen.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Activity activity = findActivity(getContext());
            // A refused request is answered at once with onCustomViewHidden so the page leaves its
            // full-screen state. Requests are refused when toggling is disabled, when a
            // full-screen view is already shown, or when no activity is reachable from the
            // context.
            if (!fullScreenToggleEnabled || customView != null || activity == null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            // The callback is kept so onHideCustomView can later tell the page that full screen
            // has ended.
            customViewCallback = callback;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            // Returns when no full-screen view was accepted, refused requests included. Otherwise
            // the view is taken off the decor view, the page is told through the stored callback,
            // and both fields are cleared so a later request is accepted again.
            if (customView == null) {
                return;
            }
            ((ViewGroup) customView.getParent()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Nullable
    private static Activity findActivity(Context context) {
        // Walks the chain of wrapped contexts, e.g. a ContextThemeWrapper around an activity,
        // until it reaches an activity; a context that wraps none, such as the application
        // context, gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
