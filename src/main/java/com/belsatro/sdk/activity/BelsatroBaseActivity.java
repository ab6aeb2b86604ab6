/*
 * Gives the SDK's activities shared plumbing for back handling, bar colours, fragment swaps,
 * activity results and logging. onCreate records the window's bar colours so that -1 can later
 * restore them. It also registers a callback that sends every back press into handleOnBackPressed,
 * which subclasses may override. Back listeners are kept without duplicates and asked newest
 * first; when none consumes the press, the callback briefly disables itself so the dispatcher runs
 * the system default. Activity results go to the one handler registered for their request code,
 * and the log helpers tag each message with the runtime subclass name.
 */
package com.belsatro.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the SDK screens: fragment changes, bar colours, back listeners, activity-result
 * listeners and logging.
 */
public abstract class BelsatroBaseActivity extends AppCompatActivity {

    /**
     * getClass() is the concrete subclass, so a screen activity logs under
     * "BelsatroScreenActivity" rather than the base class name.
     */
    private final String logTag = getClass().getSimpleName();

    private final List<OnBackListener> onBackListeners = new ArrayList<>();
    /**
     * Keyed by request code, so each code has one handler, and a second put for the same code
     * replaces the first.
     */
    private final SparseArray<OnBelsatroActivityResultHandler> activityResultListeners = new SparseArray<>();

    private boolean isActivityOnTop = false;

    /**
     * Bar colours of the window before any change, restored when -1 is set.
     */
    private int defaultStatusBarColor;
    private int defaultNavigationBarColor;

    /**
     * Enabled from the start (true), so it takes every back press dispatched to this activity and
     * routes it to the overridable handleOnBackPressed.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            BelsatroBaseActivity.this.handleOnBackPressed();
        }
    };

    // region log
    public void e(String message, Object... args) {
        // Each helper passes a fixed level number to QLog (e 1, w 2, i 3, d 0) together with the
        // current debug flag.
        QLog.log(null, logTag, message, 1, QLog.getDebug(), args);
    }
    public void w(String message, Object... args) {
        QLog.log(null, logTag, message, 2, QLog.getDebug(), args);
    }
    public void i(String message, Object... args) {
        QLog.log(null, logTag, message, 3, QLog.getDebug(), args);
    }
    public void d(String message, Object... args) {
        QLog.log(null, logTag, message, 0, QLog.getDebug(), args);
    }

    public void w(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 2, QLog.getDebug(), args);
    }
    // endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before any subclass changes the bars, so -1 in the colour setters brings back
        // exactly these values.
        defaultStatusBarColor = getWindow().getStatusBarColor();
        defaultNavigationBarColor = getWindow().getNavigationBarColor();
        // Passing this activity as the LifecycleOwner ties the callback to its lifecycle, so the
        // dispatcher drops it when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityOnTop = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityOnTop = false;
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean isActivityOnTop() {
        return isActivityOnTop;
    }

    // region back
    public void addOnBackListener(OnBackListener listener) {
        // contains uses equals, so registering the same listener twice keeps one entry and it is
        // asked only once per press.
        if (!onBackListeners.contains(listener)) {
            onBackListeners.add(listener);
        }
    }

    public void removeOnBackListener(OnBackListener listener) {
        onBackListeners.remove(listener);
    }

    /**
     * Called for every back press; subclasses may take the back press first.
     */
    public void handleOnBackPressed() {
        checkOnBackListeners();
    }

    /**
     * The last registered listener is asked first. When none handles the back press, the default
     * back behaviour runs.
     */
    public void checkOnBackListeners() {
        // Walks from the end of the list: with A added before B, B is asked first and A only when
        // B returns false.
        for (int i = onBackListeners.size() - 1; i >= 0; i--) {
            OnBackListener listener = onBackListeners.get(i);
            if (listener.onBackPressed()) {
                d("back handled by %s", listener.getClass().getSimpleName());
                return;
            }
        }
        defaultBack();
    }

    /**
     * Runs the system back behaviour, skipping this activity's own callback.
     */
    private void defaultBack() {
        // While enabled, this callback would receive the dispatched press again and loop back into
        // handleOnBackPressed; re-enabling it afterwards makes the next press come here again.
        onBackPressedCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        onBackPressedCallback.setEnabled(true);
    }

    /**
     * Navigation up closes the screen.
     */
    public boolean onUpClick() {
        // finishAfterTransition runs any shared-element exit transition before finishing, and the
        // true result reports the up click as handled.
        finishAfterTransition();
        return true;
    }
    // endregion

    // region colors
    /**
     * -1 restores the colour the window had when the activity was created.
     */
    public void setStatusBarColor(int color) {
        // -1 is the restore marker, so the ARGB value 0xFFFFFFFF (opaque white, which is -1 as an
        // int) cannot be set through this method.
        if (color == -1) {
            getWindow().setStatusBarColor(defaultStatusBarColor);
        } else {
            BelsatroUtil.view().setStatusBarColor(this, color);
        }
    }

    public void setNavigationBarColor(int color) {
        if (color == -1) {
            getWindow().setNavigationBarColor(defaultNavigationBarColor);
        } else {
            BelsatroUtil.view().setNavigationBarColor(this, color);
        }
    }
    // endregion

    public void changeFragment(@IdRes int containerId, Fragment fragment) {
        // The fragment is tagged with its simple class name. commitAllowingStateLoss lets the swap
        // run even after state was saved, but then the swap is not kept if the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    // region activity result
    public void addActivityResultListener(int requestCode, OnBelsatroActivityResultHandler handler) {
        activityResultListeners.put(requestCode, handler);
    }

    public void removeActivityResultListener(int requestCode) {
        activityResultListeners.remove(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes with no registered handler are ignored after the superclass has seen the result.
        OnBelsatroActivityResultHandler handler = activityResultListeners.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(requestCode, resultCode, data);
        }
    }
    // endregion
}
