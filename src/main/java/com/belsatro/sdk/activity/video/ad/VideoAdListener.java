package com.belsatro.sdk.activity.video.ad;

/**
 * Told when a video ad has been shown to its end, so the video can start.
 */
public interface VideoAdListener {

    void onAdFinished();
}
