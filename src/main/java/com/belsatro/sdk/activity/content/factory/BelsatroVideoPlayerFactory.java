package com.belsatro.sdk.activity.content.factory;

import android.content.Context;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.video.VideoPlayer;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

/**
 * Video player factory lets the app provide its own player for a video.
 */
public interface BelsatroVideoPlayerFactory {

    /**
     * Returns the player for the video, or null to use the default one.
     */
    @Nullable
    VideoPlayer createVideoPlayer(Context context, BelsatroVideoData videoData);
}
