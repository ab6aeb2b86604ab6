/*
 * Shows a card popup over a BelsatroScreenActivity that either reports an error or tracks
 * progress. createForErrorCode builds an error popup whose title and description are picked from a
 * code, and marks the type in its arguments. onCreateView reads that type to hide the progress bar
 * for errors. showIn saves the activity's status and navigation bar colors, turns them black and
 * asks the activity to display the popup; closePopup puts the saved colors back and asks the
 * activity to remove it. Text, icon and buttons come from the public fields, which callers set
 * before the view is bound, and the card fades in on each bind.
 */
package com.belsatro.sdk.activity.content.popup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Objects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * Fragment for showing either progress or error messages during opening and displaying content.
 */
public class BelsatroPopupFragment extends BelsatroBaseFragment {
    /**
     * Value stored under "bundle_type_key" to mark an error popup; any other stored value makes
     * onCreateView treat the popup as a progress popup.
     */
    private static final int ERROR_TYPE = 111;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {
    }

    /**
     * Held weakly, so the popup does not keep the activity reachable; it stays null until showIn
     * runs, and until then closePopup does nothing.
     */
    @Nullable
    public WeakReference<BelsatroScreenActivity> activityRef;
    @Nullable
    public String title, description;
    @DrawableRes
    @Nullable
    public Integer iconRes;
    /**
     * Bar colors captured by showIn before it turns the bars black, so that closePopup can put
     * them back.
     */
    @Nullable
    public Integer savedStatusBarColor = null;
    @Nullable
    public Integer savedNavigationBarColor = null;
    /**
     * Run by onOkClick after the popup is closed; the OK button is shown only when showButtons is
     * true.
     */
    @Nullable
    public Runnable confirmListener;

    /**
     * Resolved once, when the fragment object is constructed, and reused on every bind.
     */
    public final String closeText = BelsatroSettings.getString(R.string.belsatro_close);
    public final String okText = BelsatroSettings.getString(R.string.belsatro_ok);
    public boolean showButtons = false;

    public CardView card;
    public ImageView icon;
    public TextView titleText, descriptionText;
    public Button closeButton, okButton;
    public View buttonDivider;
    public ProgressBar progressBar;

    /**
     * Builds an error popup for a code. The first group of codes sets only the generic title, so
     * the description view shows no text, and any code not listed takes the default branch with
     * the URL load error description.
     */
    public static BelsatroPopupFragment createForErrorCode(int code) {
        BelsatroPopupFragment fragment = new BelsatroPopupFragment();

        Bundle args = new Bundle();
        args.putInt("bundle_type_key", ERROR_TYPE);
        fragment.setArguments(args);

        // Pick title and description texts by the error code
        switch (code) {
            case -4:
            case OkWeb.UNAUTHORIZED:
            case OkWeb.FORBIDDEN:
            case OkWeb.REQUEST_TIMEOUT:
            case OkWeb.GATEWAY_TIMEOUT:
                fragment.title = BelsatroSettings.getString(R.string.belsatro_generic_error);
                break;

            case -3333:
                fragment.title = BelsatroSettings.getString(R.string.belsatro_no_internet_connection);
                fragment.description = BelsatroSettings.getString(R.string.belsatro_check_your_connection);
                break;

            case -1:
            case OkWeb.BAD_REQUEST:
            case OkWeb.INTERNAL_SERVER_ERROR:
                fragment.title = BelsatroSettings.getString(R.string.belsatro_generic_error);
                fragment.description = BelsatroSettings.getString(R.string.belsatro_content_download_failed);
                break;

            // For example, OkWeb.NOT_FOUND gives the belsatro_content_download_failed title with
            // the belsatro_content_does_not_exist description.
            case OkWeb.NOT_FOUND:
            case OkWeb.GONE:
                fragment.title = BelsatroSettings.getString(R.string.belsatro_content_download_failed);
                fragment.description = BelsatroSettings.getString(R.string.belsatro_content_does_not_exist);
                break;

            default:
                fragment.title = BelsatroSettings.getString(R.string.belsatro_generic_error);
                fragment.description = BelsatroSettings.getString(R.string.belsatro_url_load_error);
                break;
        }
        return fragment;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every child view before anything else; updateProgress checks progressBar for null
        // because it can be called before this runs.
        layout = inflater.inflate(R.layout.belsatro_content_popup_fragment, container, false);
        card = findViewById(R.id.belsatro_content_popup_card);
        icon = findViewById(R.id.belsatro_content_popup_icon);
        titleText = findViewById(R.id.belsatro_content_popup_title_text);
        descriptionText = findViewById(R.id.belsatro_content_popup_description_text);
        closeButton = findViewById(R.id.belsatro_content_popup_close_button);
        okButton = findViewById(R.id.belsatro_content_popup_ok_button);
        buttonDivider = findViewById(R.id.belsatro_content_popup_button_divider);
        progressBar = findViewById(R.id.belsatro_content_progressBar);
        // Values passed to updateProgress are read as percentages on this 0 to 100 scale.
        progressBar.setMax(100);
        // Tapping anywhere on the root layout closes the popup at once, without the fade-out that
        // the buttons play.
        layout.setOnClickListener(v -> closePopup());

        Bundle bundle = getArguments();

        // Check if progress or noContent
        int type = bundle != null ? bundle.getInt("bundle_type_key") : ERROR_TYPE;
        // Without arguments the popup counts as an error. With arguments but no stored type,
        // Bundle.getInt returns 0, so the popup is treated as progress: the bar stays and the
        // title is centred.
        if (type == ERROR_TYPE) {
            progressBar.setVisibility(View.GONE);
        } else {
            titleText.setGravity(Gravity.CENTER);
        }

        return layout;
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateContent();
    }

    @Override
    public final void updateContent(BelsatroBaseActivity activity, View layout, Bundle bundle) {
        titleText.setText(title);
        descriptionText.setText(description);

        // Add icon if exists
        if (iconRes != null) {
            icon.setImageDrawable(activity.getDrawable(iconRes));
        } else {
            icon.setVisibility(View.GONE);
        }

        closeButton.setText(closeText);
        closeButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(this::onOkClick);
        closeButton.setOnClickListener(this::onCloseClick);

        if (showButtons) {
            buttonDivider.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(okText);
        }

        // The fade-in starts last, after all texts and listeners are in place.
        animateCard(true);
    }

    /**
     * Does nothing unless showIn has run and the activity is still alive. The bars are restored
     * before the activity is asked to remove the popup.
     */
    public final void closePopup() {
        if (activityRef == null) {
            return;
        }

        BelsatroScreenActivity activity = activityRef.get();

        if (activity == null) {
            return;
        }

        // Restore the saved colors, -1 when none were saved
        activity.setNavigationBarColor(Objects.requireNonNullElse(savedNavigationBarColor, -1));
        activity.setStatusBarColor(Objects.requireNonNullElse(savedStatusBarColor, -1));

        activity.removePopup(this);
    }

    /**
     * A null activity is ignored. The current bar colors must be read before they are set to
     * black; with the two steps reversed, black would be saved and closePopup would restore black.
     */
    public final void showIn(@Nullable BelsatroScreenActivity activity) {
        if (activity == null) {
            return;
        }
        activityRef = new WeakReference<>(activity);

        // Save colors for currently displaying fragment
        savedStatusBarColor = BelsatroUtil.view().getStatusBarColor(activity);
        savedNavigationBarColor = BelsatroUtil.view().getNavigationBarColor(activity);

        // Change colors only when showing popup
        BelsatroBaseActivity belsatroActivity = activityRef == null ? null : activityRef.get();
        if (belsatroActivity != null) {
            belsatroActivity.setNavigationBarColor(Color.BLACK);
            belsatroActivity.setStatusBarColor(Color.BLACK);
        }

        // Add fragment to display
        activity.showPopup(this);
    }

    /**
     * Can be called from a worker thread, because the update is posted to the UI thread. A call
     * made before onCreateView has bound progressBar is dropped.
     */
    public final void updateProgress(int percents) {
        if (progressBar != null) {
            BelsatroWorkService.runOnUiThread(() -> progressBar.setProgress(percents));
        }
    }

    /**
     * Fades the card out over 200 ms and closes the popup in the same step, without waiting for
     * the fade to end.
     */
    public final void onCloseClick(View v) {
        animateCard(false);
        closePopup();
    }

    /**
     * The listener runs after closePopup, so by then the bars are already restored and the removal
     * has been requested.
     */
    public final void onOkClick(View v) {
        animateCard(false);
        closePopup();

        // Run confirm listener
        if (confirmListener != null) {
            confirmListener.run();
        }
    }

    /**
     * Resets the icon's rotation first, so each show starts the icon animator from an upright
     * icon. Showing fades the card from transparent to opaque in 400 ms and plays the icon
     * animator. Hiding fades it out in 200 ms and sets it GONE when the fade ends.
     */
    public final void animateCard(boolean show) {
        icon.setRotation(0);

        if (show) {
            card.setAlpha(0f);
            card.setVisibility(View.VISIBLE);

            card.animate()
                    .setDuration(400)
                    .alpha(1f)
                    .start();

            Animator iconAnimation = AnimatorInflater.loadAnimator(getContext(), R.animator.error_fragment_icon);
            iconAnimation.setTarget(icon);
            iconAnimation.start();
        } else {
            card.animate()
                    .setDuration(200)
                    .withEndAction(() -> card.setVisibility(View.GONE))
                    .alpha(0f)
                    .start();
        }
    }

}
