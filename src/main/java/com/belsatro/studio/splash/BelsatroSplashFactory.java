package com.belsatro.studio.splash;

/**
 * Supplies the app's own splash fragment. SplashActivity falls back to the backup splash when none
 * is given.
 */
public interface BelsatroSplashFactory {
    AbstractSplashFragment makeSplashFragment();
}
