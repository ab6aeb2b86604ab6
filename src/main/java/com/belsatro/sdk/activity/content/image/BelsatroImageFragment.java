/*
 * Shows one image full screen in a zoomable TouchImageView, with an optional title or description
 * in a bottom sheet below it. onLayoutCreated binds the views, reads the image key and override
 * text from the arguments or the saved state, sets up the bottom sheet, holds it transparent until
 * any shared element enter transition ends, and starts an analytics event tied to the fragment
 * lifecycle. updateContent loads the large image through an ImageChooser and then calls
 * loadImageData, which reads the image record from Realm and passes a detached copy to
 * bindImageData. When no record exists, fetchImage requests it from the server and repeats the
 * load on success. Tapping the image slides the text layout in or out, but only once some text is
 * known.
 */
package com.belsatro.sdk.activity.content.image;

import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.FetchImageData;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ortiz.touchview.TouchImageView;

public class BelsatroImageFragment extends BelsatroContentFragment {

    /**
     * Set in onLayoutCreated and used for every image load, database read and fetch; a null or
     * empty key skips the analytics event.
     */
    public String imageKey = null;
    public TextView titleView;
    public TextView descriptionView;
    /**
     * titleText and descriptionText are assigned only in bindImageData and are never cleared
     * there; hasImageText reads them to decide whether the layout may be shown or toggled.
     */
    public String titleText;
    public String descriptionText;
    public View dividerView;
    public TouchImageView imageView;
    public View bottomControlLayout;
    public ProgressBar loadingProgressBar;
    /**
     * When non-null, bindImageData shows it as the title in place of the stored texts.
     */
    public String overrideText;

    @Override
    public final int getLayout() {
        return R.layout.simple_image_activity;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        bottomControlLayout = layout.findViewById(R.id.image_activity_bottom_control_layout);
        titleView = layout.findViewById(R.id.image_fragment_image_text_title);
        descriptionView = layout.findViewById(R.id.image_fragment_image_text);
        dividerView = layout.findViewById(R.id.image_fragment_divider);
        imageView = layout.findViewById(R.id.image_fragment_image);
        loadingProgressBar = layout.findViewById(R.id.image_fragment_large_image_loading_progressbar);
        BelsatroUtil.color().setupSpinnerColorResource(loadingProgressBar, R.color.belsatro_primary);

        imageView.setOnClickListener(onImageClickListener);
        // The text layout starts hidden, and bindImageData makes it visible only once text is
        // known.
        bottomControlLayout.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        // Falls back to the saved state only when there are no arguments, and reads the same two
        // keys from either source.
        if (null == bundle) bundle = savedInstanceState;

        if (null != bundle) {
            imageKey = bundle.getString("intent_image_key");
            overrideText = bundle.getString("intent_text");
        }

        // bottom sheet behaviour for the text layout
        final BottomSheetBehavior<View> behaviour = BottomSheetBehavior.from(bottomControlLayout);
        behaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // Both settled states restore full opacity, undoing whatever fade onSlide left
                    // behind during a drag.
                    bottomSheet.setAlpha(1);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setAlpha(1);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset is 1 when the sheet is expanded and 0 at the peek height, so the
                // sheet is almost transparent near the collapsed point until onStateChanged resets
                // it.
                bottomSheet.setAlpha(slideOffset);
            }
        });
        // peek height and initial state
        behaviour.setPeekHeight((int) (BelsatroSettings.getDimensionPixelSize(R.dimen.image_activity_bottom_peek) * 1.4));
        behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Show the bottom layout once the shared element transition has ended
        BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();
        if (null != activity) {

            Transition transition = activity.getWindow().getSharedElementEnterTransition();
            // Only a transition with a positive duration hides the layout first and adds the
            // listener; otherwise the layout keeps its alpha.
            if (null != transition && transition.getDuration() > 0) {
                bottomControlLayout.setAlpha(0);

                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        // nop
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // Restores the alpha that was set to 0 before the listener was added; the
                        // other callbacks leave the alpha unchanged.
                        bottomControlLayout.setAlpha(1f);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        // nop
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                        // nop
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                        // nop
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(imageKey)) {
            BelsatroAnalytic.event("image")
                    .setAction("open",
                            "close")
                    .addData("id", imageKey)
                    .startObservingLifecycle(this);
        }
    }

    @Override
    public final void pressBack() {
        // Makes the text layout transparent at once, before the base class handles the back press.
        bottomControlLayout.setAlpha(0f);
        super.pressBack();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // When the image record is null, no picture is set, but loadImageData still runs, so the
        // texts or a server fetch still follow.
        BelsatroSDK.getImage(imageKey)
                .onData(image -> {
                    // image sizes
                    ImageChooser chooser = null;

                    // MAIN image data item
                    if (null != image) {
                        // This ready listener is what hides the progress bar again after the check
                        // below has shown it.
                        chooser = image.getImageChooser(BelsatroImageSize.LARGE)
                                .useDefaultResource(false)
                                .setImageServiceListener((key, bitmap, index) -> {
                                    d("[%s]large image ready", key);
                                    loadingProgressBar.setVisibility(View.GONE);
                                });
                    }

                    // HANDLE IMAGE FROM CACHE
                    if (null != chooser) {
                        // large image
                        if (!is.hasImage(chooser)) {
                            loadingProgressBar.setVisibility(View.VISIBLE);
                        }
                        is.setImage(chooser, imageView);
                    }

                    // update texts data
                    loadImageData();
                }).load();
    }

    /**
     * Reads the image data from the database; it is fetched from the server
     * when not found.
     */
    public final void loadImageData() {
        // copyFromRealm detaches the record so that bindImageData can use it outside the Realm
        // read, and a missing record is passed on as null.
        BelsatroRealmHelper.read(r -> {
            BelsatroImageData imageData = BelsatroImageData.getImage(r, imageKey);
            return (null != imageData) ? r.copyFromRealm(imageData) : imageData;
        })
                .onResult(this::bindImageData)
                .runTransactionAsync();
    }

    /**
     * Used bind bottom layout data around the image if needed
     */
    public final void bindImageData(BelsatroImageData imageData) {
        // try to load remote image data from web service
        if (null == imageData) {
            // The fetch's success path calls loadImageData again, which returns here with the
            // stored record.
            fetchImage(imageKey);
            return;
        }
        String title = imageData.getTitle();
        // ignore default "title" value
        if ("title".equalsIgnoreCase(title)) {
            title = null;
        }
        String description = imageData.getDescription();

        // all variants to find text to show
        if (null == overrideText) {
            if (CTextUtils.isEmpty(title) && CTextUtils.isEmpty(description)) {
                // if there is no texts, hide text view
                bottomControlLayout.setVisibility(View.GONE);
            } else if (!CTextUtils.isEmpty(title)) {
                // first title
                titleText = title;
            } else if (!CTextUtils.isEmpty(description)) {
                // description
                descriptionText = description;
            } else {
                titleText = null;
            }
        } else {
            titleText = overrideText;
        }

        // actual update called from here
        BelsatroUtil.text(titleView).html(titleText);
        BelsatroUtil.text(descriptionView).html(descriptionText);

        // This step can only show the layout; hiding it happens in the branch above or through the
        // click listener.
        if (hasImageText()) {
            bottomControlLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches and handle the image data request.
     */
    public final void fetchImage(String imageKey) {
        // On success, the content is refreshed and the record is read again; on failure, neither
        // of those two steps runs.
        new FetchImageData(imageKey).setOnAfterRequestListener(success -> {
            if (success) {
                updateContent();
                loadImageData();
            } else {
                w("image fetch error");
            }
        }).runRequest();
    }

    ///////////////////////////////// LISTENERS //////////////////////////////////////

    public final View.OnClickListener onImageClickListener = view -> {

        // disable to click image if there is no description (in "hidden state")
        if (!hasImageText()) return;

        // Visibility sets the direction: a GONE layout is made visible and slides in, and any
        // other state slides out with an AnimationEndListener attached to the layout.
        boolean isHiddenState = (View.GONE == bottomControlLayout.getVisibility());

        if (!hasImageText()) {
            return;
        }

        // show or hide the descriptions, always animated
        if (isHiddenState) {
            bottomControlLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(bottomControlLayout.getContext(), R.anim.slide_in_bottom);
            bottomControlLayout.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(bottomControlLayout.getContext(), R.anim.slide_out_bottom);
            animation.setAnimationListener(new AnimationEndListener(bottomControlLayout));
            bottomControlLayout.startAnimation(animation);
        }
    };

    /**
     * Returns true when either text field is non-empty; before bindImageData fills them it returns
     * false, so taps on the image do nothing.
     */
    public final boolean hasImageText() {
        boolean hasImageText = !TextUtils.isEmpty(titleText) || !TextUtils.isEmpty(descriptionText);
        d("showImageTexts: %s", hasImageText);
        return hasImageText;
    }
}
