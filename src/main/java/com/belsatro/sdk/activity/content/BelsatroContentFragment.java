package com.belsatro.sdk.activity.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

/**
 * Base of every fragment shown by {@link BelsatroScreenActivity}: inflates {@link #getLayout()},
 * forwards the loading/content phases, errors and toolbar buttons to the host screen.
 */
public abstract class BelsatroContentFragment extends BelsatroBaseFragment {

    @LayoutRes
    public abstract int getLayout();

    public abstract void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState);

    /**
     * The host is null when the fragment is not shown by a BelsatroScreenActivity.
     */
    public abstract void updateContent(BelsatroScreenActivity activity, Bundle args);

    @Override
    public final void updateContent(BelsatroBaseActivity activity, View layout, Bundle args) {
        updateContent(activity instanceof BelsatroScreenActivity ? (BelsatroScreenActivity) activity : null, args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(getLayout(), container, false);
        onLayoutCreated(layout, savedInstanceState);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateContent();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null) {
            attachActivity(activity);
        }
    }

    /**
     * Called once the fragment is attached to its base activity.
     */
    public void attachActivity(BelsatroBaseActivity activity) {
    }

    // region log
    public void logDebug(String message, Object... args) {
        d(message, args);
    }

    public void logWarning(String message, Object... args) {
        w(message, args);
    }
    // endregion

    // region host
    @Nullable
    private BelsatroScreenActivity getScreenActivity() {
        return getActivity() instanceof BelsatroScreenActivity ? (BelsatroScreenActivity) getActivity() : null;
    }

    public void startLoadingPhase() {
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity != null) {
            activity.startLoadingPhase();
        }
    }

    public void startContentPhase() {
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity != null) {
            activity.startContentPhase();
        }
    }

    public void startContentPhaseWithDelay(long delay) {
        BelsatroWorkService.runOnUiThreadDelayed(this::startContentPhase, delay);
    }

    /**
     * Shows the error popup for the code over the host screen.
     */
    public void showError(int errorCode) {
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity != null) {
            activity.showErrorPopup(errorCode);
        }
    }

    public void onLoadError(int errorCode, String message) {
        w("load error %s: %s", errorCode, message);
        showError(errorCode);
    }

    public void addTopRightButton(BelsatroButtonConfig buttonConfig) {
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity != null) {
            activity.addTopRightButton(buttonConfig);
        }
    }

    /**
     * Up click from the toolbar; true when handled here.
     */
    public boolean onUpClick() {
        return false;
    }

    public void pressBack() {
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Done button of the host screen.
     */
    public void onOkClick() {
    }
    // endregion

    // region share
    /**
     * Puts the share button for the data in the toolbar; null data removes it.
     */
    public void setupShare(BelsatroBaseActivity activity, @Nullable BelsatroNavigationData data) {
        if (!(activity instanceof BelsatroScreenActivity)) {
            return;
        }
        ((BelsatroScreenActivity) activity).getToolbar().setRightButton(data == null ? null : BelsatroButtonConfig.create("share").setNavData(data));
    }

    public void applyShare(BelsatroScreenActivity activity, @Nullable BelsatroNavigationData data) {
        setupShare(activity, data);
    }

    public void onShareLoaded(BelsatroScreenActivity activity, @Nullable BelsatroNavigationData data) {
        setupShare(activity, data);
    }
    // endregion
}
