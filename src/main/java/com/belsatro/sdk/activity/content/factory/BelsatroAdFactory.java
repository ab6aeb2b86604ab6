/*
 * Lets the app supply ad settings per video: createVideoAdConfig maps one video to a
 * VideoAdConfig, which holds a full-screen-only flag and four optional AdData slots. Each setter
 * returns the config, so one can be built in a single chain.
 */
package com.belsatro.sdk.activity.content.factory;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;

/**
 * Ad factory lets the app provide its own ad configuration for a video.
 */
public interface BelsatroAdFactory {

    /**
     * Returns the ad configuration for the video; null means no ads.
     */
    @Nullable
    VideoAdConfig createVideoAdConfig(BelsatroVideoData videoData);

    /**
     * Ads shown before, during, after and on pause of a video.
     */
    class VideoAdConfig {

        /**
         * Defaults to false until setFullScreenOnly changes it.
         */
        private boolean fullScreenOnly = false;
        /**
         * Each slot stays null until its setter is called, and passing null to a setter clears the
         * slot again.
         */
        private AdData preroll;
        private AdData midroll;
        private AdData postroll;
        private AdData pause;

        public boolean isFullScreenOnly() {
            return fullScreenOnly;
        }

        public VideoAdConfig setFullScreenOnly(boolean fullScreenOnly) {
            this.fullScreenOnly = fullScreenOnly;
            return this;
        }

        @Nullable
        public AdData getPreroll() {
            return preroll;
        }

        public VideoAdConfig setPreroll(@Nullable AdData preroll) {
            this.preroll = preroll;
            return this;
        }

        @Nullable
        public AdData getMidroll() {
            return midroll;
        }

        public VideoAdConfig setMidroll(@Nullable AdData midroll) {
            this.midroll = midroll;
            return this;
        }

        @Nullable
        public AdData getPostroll() {
            return postroll;
        }

        public VideoAdConfig setPostroll(@Nullable AdData postroll) {
            this.postroll = postroll;
            return this;
        }

        @Nullable
        public AdData getPause() {
            return pause;
        }

        public VideoAdConfig setPause(@Nullable AdData pause) {
            this.pause = pause;
            return this;
        }
    }
}
