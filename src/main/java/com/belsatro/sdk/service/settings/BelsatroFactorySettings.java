/*
 * Holds the app's optional replacements for the SDK's content screens, contests, ads and video
 * player. The app fills it through chained setters, and other code reads each factory through its
 * getter. A null result means no replacement was registered.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;

/**
 * Factories the app registers to replace the SDK's own screens and players. Each getter returns
 * null until the app sets one.
 */
public class BelsatroFactorySettings {

    /**
     * These are plain fields with no locking, so registering the factories before anything reads
     * them is the caller's job.
     */
    private BelsatroContentFragmentFactory contentFactory;
    private BelsatroContestFactory contestFactory;
    private BelsatroAdFactory adFactory;
    private BelsatroVideoPlayerFactory videoPlayerFactory;

    public BelsatroContentFragmentFactory getContentFactory() {
        return contentFactory;
    }

    /**
     * Each setter returns this so that registrations can be chained, and passing null clears an
     * earlier registration.
     */
    public BelsatroFactorySettings setContentFactory(BelsatroContentFragmentFactory contentFactory) {
        this.contentFactory = contentFactory;
        return this;
    }

    public BelsatroContestFactory getContestFactory() {
        return contestFactory;
    }

    public BelsatroFactorySettings setContestFactory(BelsatroContestFactory contestFactory) {
        this.contestFactory = contestFactory;
        return this;
    }

    public BelsatroAdFactory getAdFactory() {
        return adFactory;
    }

    public BelsatroFactorySettings setAdFactory(BelsatroAdFactory adFactory) {
        this.adFactory = adFactory;
        return this;
    }

    /**
     * The video player pair carries the Belsatro prefix in its getter and setter names, unlike the
     * other three.
     */
    public BelsatroVideoPlayerFactory getBelsatroVideoPlayerFactory() {
        return videoPlayerFactory;
    }

    public BelsatroFactorySettings setBelsatroVideoPlayerFactory(BelsatroVideoPlayerFactory videoPlayerFactory) {
        this.videoPlayerFactory = videoPlayerFactory;
        return this;
    }
}
