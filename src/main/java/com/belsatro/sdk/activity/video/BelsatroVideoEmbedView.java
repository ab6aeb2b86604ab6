/*
 * Shows a video in a web view with a tappable poster image layered above it. setVideo resets the
 * page and restores the poster. The poster comes from the data's image, a YouTube thumbnail URL,
 * or the first frame of an MP4. The source is loaded at once only when none of these applies;
 * otherwise a tap fades the poster out, loads the source and calls play. loadVideoSource prefers
 * raw embed HTML and otherwise rewrites YouTube watch, shorts and short links and single-segment
 * Vimeo links into player URLs before loading. fullScreenOnly and inFullScreen together decide
 * whether touches reach the page or go to a click listener on the whole view.
 */
package com.belsatro.sdk.activity.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import java.util.List;

/**
 * Video player that shows a thumbnail over a web embed. It loads YouTube, Vimeo, raw embed HTML or
 * any other URL into a BelsatroWebEmbedView. Playback state is not tracked, so isPlaying and
 * getPosition return constants.
 */
public class BelsatroVideoEmbedView extends FrameLayout implements VideoPlayer {

    private static final String TAG = "C-VideoEmbedView";

    private static final String YOUTUBE_REGEX = "(.+[.])?youtube[.].+";
    private static final String YOUTUBE_SHORT_REGEX = "(.+[.])?youtu[.]be+";
    private static final String VIMEO_REGEX = "(.+[.])?vimeo[.].+";

    private static final String YOUTUBE_PATH_FORMAT = "https://www.youtube.com/embed/%s?enablejsapi=1&playsinline=1&rel=0&fs=%d&autoplay=0&modestbranding=1";
    private static final String VIMEO_PATH_FORMAT = "https://player.vimeo.com/video/%s?title=0&byline=0&playsinline=1&responsive=0";

    /**
     * Found in the inflated layout by setup; every other method dereferences it, so setup must run
     * first, as both constructors ensure.
     */
    public BelsatroWebEmbedView webEmbed;

    /**
     * Overlay that covers the web view until tapped; onThumbnailClick fades and hides it, and
     * setVideo restores full opacity and visibility for the next video.
     */
    public View thumbnailLayout;
    public ImageView thumbnailImage;

    /**
     * The data currently shown; null makes onThumbnailClick and loadVideoSource do nothing, and
     * loadVideoSource sets it to null when the data has neither embed HTML nor a URL.
     */
    public BelsatroVideoData video;

    /**
     * Both flags are written only through their setters, which re-run updateClickState;
     * onInterceptTouchEvent reads them on every touch.
     */
    public boolean fullScreenOnly = false;
    public boolean inFullScreen = false;

    public BelsatroVideoEmbedView(@NonNull Context context) {
        super(context);
        setup();
    }

    public BelsatroVideoEmbedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Field initializers run before the constructor body, so this is already true when setup runs;
     * it is read only when loadVideoSource formats a YouTube URL, so changing it affects the next
     * load only.
     */
    public boolean youtubeFullScreenEnabled = true;

    public final void setup() {
        // Inflates into this frame (attachToRoot true), so the ids found below are children of
        // this view.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_video_embed_view, this, true);

        webEmbed = findViewById(R.id.belsatro_video_embed_view_web_view);
        webEmbed.setWebViewToMaxSize();
        // After every page load, elements with the ".ytp-contextmenu" class are hidden by injected
        // CSS.
        webEmbed.getWebViewClient()
                .setOpenLinksInBrowser(true)
                .setOnPageLoaded((url) -> {
                    webEmbed.injectCSS(".ytp-contextmenu {visibility: hidden;}");
                });

        setKeepScreenOn(true);

        thumbnailLayout = findViewById(R.id.belsatro_video_embed_thumbnail_layout);
        BelsatroUtil.view(thumbnailLayout).setupRippleForeground(0, Color.BLACK);
        thumbnailImage = findViewById(R.id.belsatro_video_embed_thumbnail_image);
        thumbnailLayout.setOnClickListener(this::onThumbnailClick);
    }

    @Override
    public final void attach(ViewGroup root) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(this);
    }

    @Override
    public final void detach(ViewGroup root) {
        root.removeView(this);
    }

    /**
     * Does nothing without video data. MP4 links are not played inline but handed to
     * OnBelsatroContentClick with target "video", autoplay and swipe-to-close, leaving the poster
     * in place.
     */
    public final void onThumbnailClick(View view) {
        if(video != null) {
            String url = video.getUrl();
            if(BelsatroUtil.link().isMP4(url)) {
                new OnBelsatroContentClick()
                        .setTarget("video")
                        .setVideoUrl(video.getUrl())
                        .setAutoPlay(true)
                        .setSwipeToClose(true)
                        .openContent();
                return;
            }

            // The 300 ms fade runs while the source loads; GONE is set only in the end action so
            // the fade stays visible, and afterwards the overlay no longer takes touches.
            thumbnailLayout.animate()
                    .setDuration(300)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(0f)
                    .withEndAction(() -> {
                        thumbnailLayout.setVisibility(View.GONE);
                    });
            loadVideoSource();
            // play runs right after the load starts, so besides the JavaScript call it also sets
            // the client's autoplay flag for the page being loaded.
            play();
        }
    }

    public final void loadVideoFrameAsync(String url, BelsatroResultListener<Bitmap> listener) {
        // The listener runs on whatever thread BelsatroWorkService.execute uses, which is why
        // tryLoadThumbnail posts the result back with runOnUiThread.
        BelsatroWorkService.execute(() -> {
            loadVideoFrame(url, listener);
        });
    }

    public final void loadVideoFrame(String url, BelsatroResultListener<Bitmap> listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if(url.startsWith("http://")) {
                url = url.replace("http://", "https://");
            }
            retriever.setDataSource(url);
            // Takes the sync frame closest to time 0; if the retriever returns null, the listener
            // gets null, and showThumbnail turns that into a 1×1 placeholder poster.
            listener.onResult(retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
        } catch(Exception e) {
            // Any failure, such as an unreachable URL in setDataSource, still produces a result: a
            // 1×1 bitmap in the service's default config.
            listener.onResult(Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG));
        } finally {
            try {
                // release is wrapped because it can throw itself; the retriever is freed whether
                // or not a frame was found.
                retriever.release();
            } catch(Exception ignored) {
            }
        }
    }

    /**
     * Returns true when a poster source was found and requested (an MP4 first frame or a YouTube
     * thumbnail), false for empty URLs, Vimeo and everything else; on false, setVideo shows a
     * placeholder and loads the source at once.
     */
    public final boolean tryLoadThumbnail(String url) {
        if(CTextUtils.isEmpty(url)) return false;

        Uri uri = Uri.parse(url);
        if(uri == null) return false;

        String authority = uri.getAuthority();
        // For MP4 it returns true before the frame exists; the frame arrives later and is shown on
        // the UI thread.
        if(BelsatroUtil.link().isMP4(url)) {
            // Extract first frame and use it as thumbnail / poster
            loadVideoFrameAsync(url, (bitmap) -> {
                BelsatroWorkService.runOnUiThread(() -> {
                    showThumbnail(bitmap);
                });
            });
            return true;
        } else {
            boolean isYoutube = false;
            String code = null;

            if(!TextUtils.isEmpty(authority)) {
                if(authority.matches(YOUTUBE_REGEX)) {
                    if(uri.getQueryParameterNames().contains("v")) {
                        code = uri.getQueryParameter("v");
                    } else if(url.contains("shorts")) {
                        List<String> params = uri.getPathSegments();
                        int index = params.indexOf("shorts") + 1;
                        if(index < params.size()) {
                            code = params.get(index);
                        } else {
                            code = uri.getLastPathSegment();
                        }
                    }
                    if(!TextUtils.isEmpty(code)) {
                        isYoutube = true;
                    }
                } else if(authority.matches(YOUTUBE_SHORT_REGEX)) {
                    code = uri.getLastPathSegment();
                    if(!TextUtils.isEmpty(code)) {
                        isYoutube = true;
                    }
                }
            }

            if(isYoutube) {
                String imageUrl = "https://img.youtube.com/vi/" + code + "/hqdefault.jpg";
                QLog.d(TAG, "Youtube video thumbnail url: %s", imageUrl);
                showThumbnail(ImageChooser.url(imageUrl));
            }

            return isYoutube;
        }
    }

    /**
     * Accepts null, an ImageChooser or a Bitmap; any other type is ignored.
     */
    public final void showThumbnail(Object thumbnail) {
        if(thumbnail == null) {
            // null leaves the image view unchanged and only sets a 1×1 bitmap as the web chrome
            // client's custom poster.
            thumbnail = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
            webEmbed.getWebChromeClient().setCustomPoster((Bitmap) thumbnail);
        } else if(thumbnail instanceof ImageChooser) {
            ((ImageChooser) thumbnail)
                    .setImageServiceListener((source, result, index) -> {
                        // Once the chooser has loaded the image into thumbnailImage, the result
                        // also becomes the web chrome client's poster, set from a
                        // BelsatroWorkService task.
                        BelsatroWorkService.execute(() -> {
                            webEmbed.getWebChromeClient().setCustomPoster(result);
                        });
                    })
                    .setEnterAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.fade_in))
                    .to(thumbnailImage);
        } else if(thumbnail instanceof Bitmap) {
            // A Bitmap, such as an MP4 frame, fades into the image view but is not passed to the
            // chrome client as a poster.
            Bitmap res = (Bitmap) thumbnail;
            thumbnailImage.startAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.fade_in));
            thumbnailImage.setImageBitmap(res);
        }
    }

    public final void loadVideoSource() {
        if(video != null) {
            String embed = video.getEmbed();
            String url = video.getUrl();
            if(TextUtils.isEmpty(url)) {
                url = video.getUrl();
            }

            // Embed HTML takes priority; the URL is used only when no embed is present.
            if(!CTextUtils.isEmpty(embed)) {
                webEmbed.updateWithEmbed(embed);
                // After new content is given, the web view's background is set to black so the
                // area around the page matches the card.
                WebView webView = webEmbed.getWebView();
                if(webView != null) {
                    webView.setBackground(null);
                    webView.setBackgroundColor(Color.BLACK);
                    webView.setBackgroundResource(R.color.belsatro_black);
                }
            } else if(!CTextUtils.isEmpty(url)) {
                // URLs that match none of the patterns below, or whose code or segment count does
                // not fit, are loaded unchanged.
                Uri uri = Uri.parse(url);

                if(uri != null) {
                    String authority = uri.getAuthority();
                    if(!TextUtils.isEmpty(authority)) {
                        if(authority.matches(YOUTUBE_REGEX)) {
                            // Handle youtube
                            String code = null;
                            if(uri.getQueryParameterNames().contains("v")) {
                                code = uri.getQueryParameter("v");
                            } else if(url.contains("shorts")) {
                                List<String> params = uri.getPathSegments();
                                int index = params.indexOf("shorts") + 1;
                                if(index < params.size()) {
                                    code = params.get(index);
                                } else {
                                    code = uri.getLastPathSegment();
                                }
                            }
                            if(!TextUtils.isEmpty(code)) {
                                // A YouTube URL with no "v" parameter and no "shorts" in it, for
                                // example a channel page, keeps code null and is loaded as given.
                                url = String.format(YOUTUBE_PATH_FORMAT, code, youtubeFullScreenEnabled ? 1 : 0);
                            }
                        } else if(authority.matches(YOUTUBE_SHORT_REGEX)) {
                            // Handle youtube short urls
                            String code = uri.getLastPathSegment();
                            if(!TextUtils.isEmpty(code)) {
                                url = String.format(YOUTUBE_PATH_FORMAT, code, youtubeFullScreenEnabled ? 1 : 0);
                            }
                        } else if(authority.matches(VIMEO_REGEX)) {
                            // Handle vimeo
                            List<String> params = uri.getPathSegments();
                            if(params.size() == 1) {
                                url = String.format(VIMEO_PATH_FORMAT, params.get(0));
                            }
                        }
                    }
                }

                loadUrl(url);
            } else {
                // With neither embed nor URL the data is dropped, so a later thumbnail tap does
                // nothing.
                video = null;
                webEmbed.reset();
            }
        }
    }

    public final void loadUrl(String url) {
        if(url != null && url.startsWith("http")) {
            url = url.replace("http://", "https://");
        }

        webEmbed.updateWithUrl(url);
        WebView webView = webEmbed.getWebView();
        if(webView != null) {
            webView.setBackground(null);
            webView.setBackgroundColor(Color.BLACK);
            webView.setBackgroundResource(R.color.belsatro_black);
        }
    }

    public final void updateClickState() {
        // When playback is allowed only in full screen and this view is not in it, a click
        // listener on the whole view opens the content; onInterceptTouchEvent makes sure taps
        // reach it and not the page or poster.
        if(!inFullScreen && fullScreenOnly && video != null) {
            setOnClickListener(new OnBelsatroContentClick()
                    .setData(video)
                    .setIsPlaying(true));
            setFocusable(true);
            setClickable(true);
        } else {
            setOnClickListener(null);
            setFocusable(false);
            setClickable(false);
        }

        // In full screen the JavaScript full-screen mode is forced and the inline web view is
        // hidden; nothing here shows it again.
        if(inFullScreen) {
            setForceJSFullscreen(true);
            View webView = webEmbed.getWebView();
            if(webView != null) {
                webView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final boolean isPlaying() {
        // Always false, so after a finished preroll BelsatroVideoView calls play() and never
        // pause().
        return false;
    }

    /**
     * Has no effect, so BelsatroVideoView's seekTo(0) after a rebuild changes nothing for this
     * player.
     */
    @Override
    public final void seekTo(long time) {
        // N/A
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public final void pause() {
        // Pauses through JavaScript when a web view exists and clears the client's autoplay flag,
        // so a page that finishes loading later does not start by itself.
        QLog.d(TAG, "pause()");
        WebView webView = webEmbed.getWebView();
        if(webView != null) {
            BelsatroUtil.web().jsPauseVideo(webView);
        }
        webEmbed.getWebViewClient().setAutoPlay(false);
    }

    @Override
    public final void play() {
        // Mirrors pause: a JavaScript play call plus the autoplay flag, which still applies when
        // the web view is not created yet.
        QLog.d(TAG, "play()");
        WebView webView = webEmbed.getWebView();
        if(webView != null) {
            BelsatroUtil.web().jsPlayVideo(webView);
        }
        webEmbed.getWebViewClient().setAutoPlay(true);
    }

    @Override
    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
        updateClickState();
    }

    @Override
    public void setInFullScreen(boolean inFullScreen) {
        this.inFullScreen = inFullScreen;
        updateClickState();
    }

    @Override
    public void setStyle(BelsatroStyle style) {
        // The web view is set back to maximum size after the style is applied, as setup does.
        webEmbed.applyStyle(style);
        webEmbed.setWebViewToMaxSize();
    }

    @Override
    public void setThumbnail(BelsatroImageData image) {
        // A null image still produces the 1×1 placeholder poster through showThumbnail(null).
        if(image != null) {
            showThumbnail(image.getImageChooser());
        } else {
            showThumbnail(null);
        }
    }

    @Override
    public void setVideo(BelsatroVideoData video) {
        // Clears the image service tag on thumbnailImage, then restores the overlay that
        // onThumbnailClick faded and hid, and resets the page so the previous video does not stay
        // loaded.
        BelsatroImageService.clearTag(thumbnailImage);
        thumbnailLayout.setAlpha(1f);
        thumbnailLayout.setVisibility(View.VISIBLE);
        webEmbed.reset();

        this.video = video;
        // Runs after the field is assigned because its first check needs video to be non-null.
        updateClickState();

        if(this.video != null) {
            String url = video.getUrl();

            // Show thumbnail
            BelsatroImageData thumbnail = this.video.getImage();
            // With an image from the data, or a YouTube or MP4 poster, the source waits for a tap;
            // only when no poster can be found is a placeholder set and the source loaded at once.
            if(thumbnail != null) {
                setThumbnail(thumbnail);
            } else {
                if(!tryLoadThumbnail(url)) {
                    setThumbnail(null);
                    loadVideoSource();
                }
            }
        } else {
            this.video = null;
            webEmbed.reset();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only when a dimension is UNSPECIFIED, as inside a scrolling parent, is the view measured
        // again to an exact aspect size; for a measured width of 1080 this gives a height of 607.
        if(widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            int[] measures = BelsatroVideoView.measureAspect(this, widthMeasureSpec, 1.7777777778f);
            super.onMeasure(MeasureSpec.makeMeasureSpec(measures[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measures[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e) {
        // The existing comment applies; returning true also keeps the thumbnail click listener
        // from running in this state.
        if(!inFullScreen && fullScreenOnly) {
            // Intercept touches while playback is allowed only in full screen
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    public void setForceJSFullscreen(boolean force) {
        // Fullscreen toggle of the chrome client is disabled while JS fullscreen is forced
        webEmbed.getWebChromeClient().setFullScreenToggleEnabled(!force);
        webEmbed.getWebViewClient().setForceFullscreen(force);

        WebView webView = webEmbed.getWebView();
        // When forcing is turned off, the page is asked to leave full screen through JavaScript.
        if(!force && webView != null) {
            BelsatroUtil.web().evaluateJavascript(webView, "document.exitFullscreen();");
        }
    }

    public void setYoutubeFullScreenEnabled(boolean value) {
        // Has an effect only on the next YouTube URL built by loadVideoSource.
        youtubeFullScreenEnabled = value;
    }
}
