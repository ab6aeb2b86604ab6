package com.belsatro.studio.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment shown by SplashActivity while its tasks run. The defaults keep the activity's own flow.
 */
public abstract class AbstractSplashFragment extends Fragment {

    public void onSplashActivityCreate(SplashActivity activity) {
    }

    public void onAppDataLoaded(BelsatroAppData appData) {
    }

    /** A non-positive value makes SplashActivity use its default duration. */
    public long getSplashDuration() {
        return SplashActivity.DEFAULT_SPLASH_DURATION;
    }

    /** Returns true when the fragment shows the consent itself and runs the check later. */
    public boolean handleConsentTask(Runnable startConsentCheck) {
        return false;
    }

    /** Returns true when the fragment takes over the navigation after the splash. */
    public boolean isSplashNavigationOverridden(List<Bundle> popupBundles) {
        return false;
    }

    /** Intents opened on top of the start screen. */
    public List<Intent> getSplashNavigationTopStack(Context context) {
        return new ArrayList<>();
    }
}
