/*
 * Card that holds one video player in videoFrame with a preroll ad layer above it. setVideoData is
 * the entry point: it skips a repeated URL and rebuilds the player when needed, trying the app's
 * factory first and otherwise using an embed view for data with embed HTML or a valid URL. It then
 * pushes full-screen state, thumbnail, style and data into the player, and after a rebuild works
 * out the ad configuration and whether the preroll shows. While the preroll runs, the frame is
 * invisible and the player paused, and onAdFinished, registered as the ad displayer's listener,
 * swaps the layers back and calls play. A lifecycle observer added on attach detaches the player
 * when the host fragment or activity is destroyed.
 */
package com.belsatro.sdk.activity.video;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;
import com.belsatro.sdk.activity.video.ad.VideoAdListener;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;

/**
 * Card that hosts one VideoPlayer in videoFrame, plus a preroll ad view on top. The player comes
 * from the app's BelsatroVideoPlayerFactory when one is set, otherwise from a
 * BelsatroVideoEmbedView.
 */
public class BelsatroVideoView extends MaterialCardView {

    public FrameLayout videoFrame;
    public BelsatroAdView adView;
    public ProgressBar loadingSpinner;
    public TextView errorText;

    /**
     * Stays null when there is no data, or the factory returns null and the data has no embed and
     * no valid URL.
     */
    public VideoPlayer player;
    /**
     * Last data passed to setVideoData; its URL is compared with the next call's to skip repeats.
     */
    public BelsatroVideoData videoData;
    public BelsatroStyle style;
    /**
     * Filled from videoData.getImage only while null and never cleared here, so a later video
     * keeps this image unless setThumbnail replaces it.
     */
    public BelsatroImageData thumbnail;
    public BelsatroAdFactory.VideoAdConfig adConfig;
    /**
     * Set false when a preroll starts and true in onAdFinished; setVideoData reads it on a rebuild
     * without a preroll.
     */
    public boolean prerollFinished = false;

    public boolean fullScreenContext = false;
    public boolean autoMeasureDisabled = false;

    public BelsatroVideoView(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_video_view, this, true);

        videoFrame = findViewById(R.id.belsatro_video_view_frame);

        adView = findViewById(R.id.belsatro_video_view_ad_view);
        loadingSpinner = findViewById(R.id.belsatro_video_view_ad_loading_spinner);
        errorText = findViewById(R.id.belsatro_video_view_error_text);

        setKeepScreenOn(true);

        // The card takes no clicks itself, so touches go to the player or ad view inside it.
        setFocusable(false);
        setClickable(false);
        setClipChildren(true);
        setCardBackgroundColor(Color.BLACK);
    }

    /**
     * Copied into an embed player only when one is created, so a change applies from the next
     * rebuild.
     */
    public boolean youtubeFullScreenEnabled = true;

    public void setVideoData(BelsatroVideoData data) {
        // A repeated non-null URL returns at once, even if the embed, image or ads of the new data
        // differ; a null previous URL never counts as a repeat.
        if(videoData != null && data != null) {
            String previousUrl = videoData.getUrl();
            if(previousUrl != null) {
                String currentUrl = data.getUrl();
                if(previousUrl.equals(currentUrl)) return;
            }
        }

        // The player is rebuilt when there is none, when no data was set before, or when the new
        // data is null; moving between two non-null videos with different URLs keeps the player
        // and only calls setVideo.
        boolean changeView = player == null || videoData == null || data == null;
        if(player == null || changeView) {
            if(player != null) {
                // The old player is detached before the frame is cleared, so its detach runs while
                // it is still in the frame.
                player.detach(videoFrame);
            }
            videoFrame.removeAllViews();

            player = null;

            // Try to load and use video player from app implementation
            BelsatroVideoPlayerFactory videoPlayerFactory = BelsatroSettings.factory().getBelsatroVideoPlayerFactory();
            if(videoPlayerFactory != null) {
                // The factory receives the new data, which may be null.
                player = videoPlayerFactory.createVideoPlayer(getContext(), data);
            }

            // If player is null and videoData exists, resort to BelsatroVideoEmbedView
            if(player == null && data != null) {
                String url = data.getUrl();
                // Without a player nothing below runs, and errorText keeps its current visibility.
                if(!TextUtils.isEmpty(data.getEmbed()) || BelsatroUtil.link().isValidUrl(url)) {
                    player = new BelsatroVideoEmbedView(getContext());
                }
            }

            if(player instanceof BelsatroVideoEmbedView) {
                ((BelsatroVideoEmbedView) player).setYoutubeFullScreenEnabled(youtubeFullScreenEnabled);
            }

            // Attach video player
            if(player != null) {
                player.attach(videoFrame);
            }
        }

        videoData = data;

        if(player != null) {
            errorText.setVisibility(View.GONE);

            // Full-screen state is set first; setVideo below runs updateClickState again with the
            // new data.
            player.setInFullScreen(fullScreenContext);

            // Set thumbnail
            if(videoData != null && thumbnail == null) {
                thumbnail = videoData.getImage();
            }
            player.setThumbnail(thumbnail);

            // Apply default style settings
            player.setStyle(style);

            // Set video
            player.setVideo(videoData);

            // Seeking and ad setup happen only on a rebuild, not when an existing player just
            // receives new data.
            if(changeView) {
                player.seekTo(0);

                // Check whether to use custom ad configuration or the one embedded into the video data
                BelsatroAdFactory adFactory = BelsatroSettings.factory().getAdFactory();
                // The app's ad factory is used only when it exists and there is data; otherwise
                // the ads come from the video data with full-screen-only off.
                if(adFactory != null && videoData != null) {
                    // Get preroll ad config from custom ad factory
                    adConfig = adFactory.createVideoAdConfig(videoData);
                } else {
                    // Get preroll ad config embedded into video data
                    adConfig = new BelsatroAdFactory.VideoAdConfig()
                            .setFullScreenOnly(false);

                    if(videoData != null) {
                        adConfig.setPreroll(videoData.getAdPreroll())
                                .setMidroll(videoData.getAdMidroll())
                                .setPostroll(videoData.getAdPostroll())
                                .setPause(videoData.getAdPause());
                    }
                }

                // Check fullScreenOnly
                // videoData.customData has override and can override the embedded ad settings to full screen only
                boolean adFullScreenOnly = false;
                // adFullScreenOnly becomes true only when customData exists and either the config
                // already requires full screen or "full_screen_only" equals "true" ignoring case;
                // a missing key, other values or null customData leave it false.
                if(videoData != null) {
                    JSONObject customData = videoData.getCustomData();
                    if(customData != null) {
                        if(adConfig == null || !adConfig.isFullScreenOnly()) {
                            String sFullScreenOnly = customData.optString("full_screen_only");
                            if("true".equalsIgnoreCase(sFullScreenOnly)) {
                                adFullScreenOnly = true;
                            } else if ("false".equalsIgnoreCase(sFullScreenOnly)) {
                                adFullScreenOnly = false;
                            }
                        } else {
                            adFullScreenOnly = true;
                        }
                    }
                }

                // Configure player with ad params
                player.setFullScreenOnly(adFullScreenOnly);

                @Nullable AdData preroll = adConfig != null ? adConfig.getPreroll() : null;
                if(preroll != null) {
                    // Decide if preroll should be shown
                    if(!adFullScreenOnly || fullScreenContext) {
                        // Setup ad view
                        adView.getVideoAdDisplayer().setVideoAdListener(adListener);
                        loadingSpinner.setVisibility(View.VISIBLE);
                        prerollFinished = false;

                        player.pause();
                        // INVISIBLE rather than GONE keeps the frame's space, so the card does not
                        // change size under the ad.
                        videoFrame.setVisibility(View.INVISIBLE);
                        adView.setVisibility(View.VISIBLE);
                        adView.update(preroll);
                    }
                } else {
                    // Start video playback if haven't yet
                    if(prerollFinished) {
                        // With the embed player isPlaying is always false, so a finished preroll
                        // leads to play and an unfinished one changes nothing.
                        if(!player.isPlaying()) {
                            player.play();
                        }
                    } else {
                        if(player.isPlaying()) {
                            player.pause();
                        }
                    }
                }
            }
        }
    }

    /**
     * One fixed instance, so the same reference is registered in setVideoData and cleared in
     * onAdFinished.
     */
    public final VideoAdListener adListener = this::onAdFinished;

    public final void onAdFinished() {
        // Setup ad view
        adView.getVideoAdDisplayer().setVideoAdListener(null);
        loadingSpinner.setVisibility(View.GONE);

        videoFrame.setVisibility(View.VISIBLE);
        adView.setVisibility(View.GONE);
        adView.update(null);

        prerollFinished = true;

        if(player != null) {
            player.play();
        }
    }

    public final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {

        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {

        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // The player is only removed from the frame; the reference stays, so a later
            // setVideoData with a changed URL reuses it.
            if(player != null) {
                player.detach(videoFrame);
            }
        }
    };

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Register the lifecycle observer with the hosting fragment or activity
        Lifecycle lc = null;
        try {
            // findFragment throws IllegalStateException when the view is not inside a fragment,
            // which leads to the activity fallback.
            lc = FragmentManager.findFragment(this).getLifecycle(); // lifecycle of the fragment hosting this view
        } catch (IllegalStateException e) {
            // No hosting fragment, fall back to the activity's lifecycle
            Context context = getContext();
            // Only a context that is itself an AppCompatActivity is used; any other context leaves
            // lc null and registers nothing.
            if(context instanceof AppCompatActivity) {
                lc = ((AppCompatActivity) context).getLifecycle();
            }
        }
        if(lc == null) return;

        // Removing before adding keeps a single registration when the view is attached again.
        lc.removeObserver(lifecycleObserver);
        lc.addObserver(lifecycleObserver);
    }

    public void setLoading(boolean value) {
        loadingSpinner.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Stored for players created later by setVideoData and forwarded to the current one.
     */
    public void setStyle(BelsatroStyle style) {
        this.style = style;
        if(player != null) {
            player.setStyle(style);
        }
    }

    public void setThumbnail(BelsatroImageData thumbnail) {
        this.thumbnail = thumbnail;
        if(player != null) {
            player.setThumbnail(thumbnail);
        }
    }

    public void setFullScreenContext(boolean value) {
        fullScreenContext = value;
        if(player != null) {
            player.setInFullScreen(value);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if(this.autoMeasureDisabled) return;

        // Outside a full-screen context the aspect size is always enforced, even with exact specs;
        // in full screen only UNSPECIFIED dimensions trigger it. autoMeasureDisabled keeps the
        // plain measurement.
        if(!fullScreenContext || widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            int[] measures = measureAspect(this, widthMeasureSpec, 1.7777777778f);
            super.onMeasure(MeasureSpec.makeMeasureSpec(measures[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measures[1], MeasureSpec.EXACTLY));
        }
    }

    public void setAutoMeasureDisabled(boolean value) {
        this.autoMeasureDisabled = value;
    }

    /**
     * Reads the size from the preceding super.onMeasure, so it must run after it; callers pass the
     * width spec. If that spec is UNSPECIFIED, width = height × ratio; otherwise height = width ÷
     * ratio, so a width of 1080 with ratio 1.7777777778 gives 607 after int truncation.
     */
    public static int[] measureAspect(View view, int heightSpec, float aspectRatio) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        int heightMode = View.MeasureSpec.getMode(heightSpec);
        if(heightMode == View.MeasureSpec.UNSPECIFIED) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }

        return new int[]{width, height};
    }

    public void setYoutubeFullScreenEnabled(boolean value) {
        // Only applies to embed players created by later rebuilds in setVideoData.
        youtubeFullScreenEnabled = value;
    }
}
