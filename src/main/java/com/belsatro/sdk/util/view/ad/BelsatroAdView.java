package com.belsatro.sdk.util.view.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.video.ad.VideoAdListener;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.ad.FetchAdData;
import com.belsatro.sdk.util.CTextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Shows one ad: its image, and a tap opens its navigation. An ad that comes without its image is
 * loaded by key through FetchAdData. Shown before a video, it ends after its duration and tells
 * the listener of its VideoAdDisplayer.
 */
public class BelsatroAdView extends FrameLayout {

    private static final String TAG = "BelsatroAdView";
    private static final int DEFAULT_DURATION_SECONDS = 5;

    private final ImageView imageView;
    private final VideoAdDisplayer videoAdDisplayer = new VideoAdDisplayer();
    /**
     * Key of the ad asked for last; a load that ends after another ad was asked for is dropped.
     */
    private String adKey;
    private int position = -1;

    public BelsatroAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new AppCompatImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void create(@Nullable AdData ad) {
        update(ad);
    }

    /**
     * position is the row of a list that shows the ad.
     */
    public void update(@Nullable AdData ad, int position) {
        this.position = position;
        update(ad);
    }

    public void update(@Nullable AdData ad) {
        videoAdDisplayer.cancel();
        adKey = ad != null ? ad.getKey() : null;
        if (ad == null || ad.getImage() != null || CTextUtils.isEmpty(adKey)) {
            show(ad);
            return;
        }
        String key = adKey;
        new FetchAdData(key).setOnAfterRequestListener(success -> {
            if (!key.equals(adKey)) return;
            BelsatroRealmHelper.read(r -> {
                AdData stored = r.where(AdData.class).equalTo("key", key).findFirst();
                return stored != null ? r.copyFromRealm(stored) : null;
            }).onResult(stored -> {
                if (key.equals(adKey)) show(stored);
            }).runTransactionAsync();
        }).runRequest();
    }

    public VideoAdDisplayer getVideoAdDisplayer() {
        return videoAdDisplayer;
    }

    /**
     * An ad without an image empties the view, and a video waiting for it starts at once.
     */
    private void show(@Nullable AdData ad) {
        if (ad == null || ad.getImage() == null) {
            BelsatroImageService.clearTag(imageView);
            imageView.setImageDrawable(null);
            setOnClickListener(null);
            setClickable(false);
            videoAdDisplayer.finish();
            return;
        }
        QLog.d(TAG, "Showing ad[%s] at position %d", ad.getKey(), position);
        ad.getImage().getImageChooser().to(imageView);
        BelsatroNavigationData navigation = ad.getNavigation();
        setOnClickListener(navigation != null ? new OnBelsatroContentClick().setData(navigation) : null);
        setClickable(navigation != null);
        videoAdDisplayer.start(ad);
    }

    /**
     * Runs the ad shown before a video: the listener is told when the ad's time is over.
     */
    public class VideoAdDisplayer {

        private VideoAdListener listener;
        private final Runnable finishTask = this::finish;

        public void setVideoAdListener(@Nullable VideoAdListener listener) {
            this.listener = listener;
        }

        private void start(AdData ad) {
            if (listener == null) return;
            int seconds = ad.getDuration() > 0 ? ad.getDuration() : DEFAULT_DURATION_SECONDS;
            postDelayed(finishTask, TimeUnit.SECONDS.toMillis(seconds));
        }

        private void cancel() {
            removeCallbacks(finishTask);
        }

        private void finish() {
            removeCallbacks(finishTask);
            if (listener != null) listener.onAdFinished();
        }
    }
}
