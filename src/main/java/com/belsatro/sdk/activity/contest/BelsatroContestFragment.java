/*
 * Resolves a contest key and loads the contest through the SDK with a 24-hour refresh interval.
 * When the data arrives, it picks a skin-specific child fragment and places it in the base layout,
 * passing the key on through arguments. Back and up presses are forwarded to that child when it
 * implements OnBackListener. If no key is found, the screen finishes. Open and close analytics for
 * the key are tied to this fragment's lifecycle.
 */
package com.belsatro.sdk.activity.contest;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.contest.ordering.ContestOrderingFragment;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.view.contest.BelsatroPollContestFragment;

import java.util.concurrent.TimeUnit;

public class BelsatroContestFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Key used for loading, for the child's arguments and for analytics.
     */
    private String contestKey;
    /**
     * Stays null until the first data callback, so back presses before then return false.
     */
    private Fragment skinnedContestFragment;

    @Override
    public int getLayout() {
        return R.layout.belsatro_contest_base_fragment;
    }

    @Override
    public void onLayoutCreated(View contentView, Bundle b) {
        contestKey = getContestKey();

        // Saved instance state takes precedence over the key from the arguments.
        if (b != null) {
            contestKey = b.getString("intent_contest_key");
        }

        // A null or empty key ends the screen instead of loading.
        if (contestKey != null && !CTextUtils.isEmpty(contestKey)) {

            startLoadingPhase();

            BelsatroSDK.getContest(contestKey)
                    .setUpdateInterval(TimeUnit.HOURS.toMillis(24))
                    .onData((BelsatroContestData data) -> {

                        // A null context means the fragment is no longer attached, so no child is
                        // created. The loading phase ends and an error with code -1 is shown.
                        if (getContext() == null || data == null) {
                            startContentPhase();
                            showError(-1);
                            return;
                        }

                        // The content phase starts 400 ms later, while the child fragment is
                        // swapped in.
                        startContentPhaseWithDelay(400);

                        skinnedContestFragment = checkSkinType(data);
                        // The fragment's own arguments bundle is reused and given to the child
                        // with the key added, so the child reads it under "intent_contest_key".
                        Bundle bundle = getArguments();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putString("intent_contest_key", contestKey);

                        skinnedContestFragment.setArguments(bundle);
                        replaceFragment(R.id.belsatro_contest_base_layout, skinnedContestFragment, false, false);
                    })
                    .load();

            // Analytics start right after the load request, without waiting for the data.
            analyticsContestOpen();

        } else {
            finish();
        }

    }

    @Override
    public boolean onBackPressed() {
        if (skinnedContestFragment instanceof OnBackListener) {
            return ((OnBackListener) skinnedContestFragment).onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onUpClick() {
        d("onUpClick");
        // Up navigation follows the same rules as back.
        return onBackPressed();
    }

    /**
     * Selection order: a null contest gets the default fragment, then a non-null fragment from the
     * configured factory, then the ordering type, then the skin type. For example, contest type
     * "ordering" with skin "poll" yields ContestOrderingFragment, and an unknown skin such as
     * "grid" yields the default fragment.
     */
    private Fragment checkSkinType(BelsatroContestData contestData) {

        if (contestData == null) {
            // Handle null object reference
            return new BelsatroDefaultContestFragment();
        }

        BelsatroContestFactory factory = BelsatroSettings.factory().getContestFactory();
        if (factory != null) {
            Fragment skinFragment = factory.makeContestFragment(contestData);
            if (skinFragment != null) {
                return skinFragment;
            }
        }

        // Ordering contests have their own fragment
        if ("ordering".equals(contestData.getContestType())) {
            return new ContestOrderingFragment();
        }

        String skinType = contestData.getSkinType();
        d("checkSkinType: %s", skinType);

        if (CTextUtils.isEmpty(skinType)) {
            return new BelsatroDefaultContestFragment();
        }

        switch (skinType) {
            case "one_vs_one":
                return new OneVsOneContestFragment();
            case "poll":
                return new BelsatroPollContestFragment();
            case "default":
            case "comments":
            case "inline":
            default:
                return new BelsatroDefaultContestFragment();
        }

    }

    /**
     * Returns the field when it is already set and otherwise the argument value. With no arguments
     * at all it returns null even if the field holds a key.
     */
    private String getContestKey() {
        Bundle ext = getArguments();
        if (ext == null) {
            return null;
        }
        return contestKey == null ? ext.getString("intent_contest_key") : contestKey;
    }

    /**
     * One event records both the open and close actions for this key, driven by the fragment's
     * lifecycle.
     */
    private void analyticsContestOpen() {
        BelsatroAnalytic.event("contest")
                .setAction("open", "close")
                .addData("key", contestKey)
                .startObservingLifecycle(this);
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, Bundle details) {
        // Do nothing here, as we handle data loading in the fragment
    }

}
