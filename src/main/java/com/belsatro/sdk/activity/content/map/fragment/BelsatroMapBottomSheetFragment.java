/*
 * Shows a tapped map marker in a hideable bottom sheet: bindMarker fills the title, description,
 * image, favourite toggle and optional article, records the marker's location, then opens the
 * sheet through setExpanded. onLayoutCreated must run first, because it looks up the views and
 * sets up the BottomSheetBehavior that setExpanded and the sheet callback drive. The hasArticle
 * flag set by bindMarker decides how far the sheet opens: half-expanded with an article, or
 * collapsed to the 80dp peek without one. Without an article, dragging the sheet down also sends
 * it straight to hidden. The navigation button hands the stored location to the maps app as a geo
 * URI.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Locale;

/**
 *  Bottom sheet for map press functionality and information.
 */
public class BelsatroMapBottomSheetFragment extends BelsatroContentFragment {

    /**
     * Created in onLayoutCreated; setExpanded checks it for null, so calls made before the layout
     * exists do nothing.
     */
    public BottomSheetBehavior sheetBehavior;
    public BelsatroTextView titleView, descriptionView;
    public BelsatroFavouriteView favouriteView;

    public BelsatroArticleView articleView;

    public ImageView sheetImage, navigationButton;
    public View sheetTopShadow;
    /**
     * Set by bindMarker from the marker's first point and read by openInMaps; stays null until a
     * marker with a point is bound, and keeps its previous value when a later marker's first point
     * is null.
     */
    public LatLng location = null;
    /**
     * Read only in updateContent, so it must be set before that runs to hide the navigation
     * button.
     */
    public boolean hideNavigation = false;
    /**
     * Written by bindMarker and read by setExpanded and onSlide to choose the open height and
     * whether a downward drag dismisses the sheet.
     */
    public boolean hasArticle = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_sheet_layout;
    }

    @Override
    public final void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        articleView         = (BelsatroArticleView) findViewById(R.id.content_map_article);
        sheetTopShadow      = findViewById(R.id.sheet_top_shadow);
        sheetImage          = (ImageView) findViewById(R.id.content_bottom_sheet_img);
        descriptionView     = (BelsatroTextView) findViewById(R.id.content_bottom_sheet_decs_view);
        titleView           = (BelsatroTextView) findViewById(R.id.content_bottom_sheet_title_view);
        favouriteView       = (BelsatroFavouriteView) findViewById(R.id.content_bottom_sheet_favourite_view);
        navigationButton    = (ImageView) findViewById(R.id.content_bottom_sheet_navigation_button);
        FrameLayout sheet   = (FrameLayout) findViewById(R.id.content_map_sheet);
        // The behavior is taken from the sheet's layout params, so the sheet must be a direct
        // child of a CoordinatorLayout in the layout.
        sheetBehavior       = BottomSheetBehavior.from(sheet);
        // The behavior does not accept STATE_HIDDEN unless hideable is on, and the sheet is hidden
        // just below.
        sheetBehavior.setHideable(true);
        BelsatroUtil.view(sheet).setViewHeight(height);
        sheetBehavior.addBottomSheetCallback(sheetCallback);
        // Starts hidden and only appears once bindMarker calls setExpanded(true).
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setPeekHeight(BelsatroUtil.view().dpToPx(80.0f));
        // With fit-to-contents off, the behavior offers a separate half-expanded state, which
        // setExpanded uses for markers with an article.
        sheetBehavior.setFitToContents(false);

        // Give margin to recycler
        int margin = BelsatroUtil.view().getNavigationBarHeight();
        ((ViewGroup.MarginLayoutParams) articleView.getLayoutParams()).bottomMargin = BelsatroUtil.view().dpToPx(margin);
    }

    /**
     * Navigation button to open external map and navigate to the marker location.
     */
    public final void openInMaps(View v) {
        if (location != null) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale; %f gives
            // six decimals, so 52.5, 13.4 becomes "geo:52.500000,13.400000?q=52.500000,13.400000".
            String geo = String.format(Locale.US, "geo:%f,%f?q=%f,%f", location.latitude, location.longitude, location.latitude, location.longitude);
            // Goes through the content-click helper as a web target aimed at the Google Maps
            // package; nothing happens while location is null.
            new OnBelsatroContentClick()
                    .setTarget("web")
                    .setOpenInBrowser(true)
                    .setAppUrl(geo)
                    .setIntentPackage("com.google.android.apps.maps")
                    .openContent();
        }
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle args) {
        // Only ever hides the button; a false flag leaves its current visibility as it is.
        if (hideNavigation) navigationButton.setVisibility(View.GONE);
        navigationButton.setOnClickListener(this::openInMaps);
    }

    /**
     * Sets if sheet is expanded
     *
     * @param expanded if sheet is expanded
     */
    public final void setExpanded(boolean expanded) {
        // Opening uses half-expanded when an article is bound and collapsed (the 80dp peek)
        // otherwise; closing always hides.
        if (expanded) {
            if (hasArticle) {
                if (sheetBehavior != null) sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            } else {
                if (sheetBehavior != null) sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else {
            if (sheetBehavior != null) sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Set content for the bottom sheet.
     *
     * @param data for the sheet to use
     */
    public final void bindMarker(BelsatroMapMarkerData data) {
        // A null marker is ignored and the sheet keeps whatever it showed before.
        if (data == null)
            return;

        BelsatroMapPoint point = data.getPoints().first();

        if (point != null) {
            location = new LatLng(point.getLat(), point.getLon());
        }

        // An article turns on the half-expanded state and lets the article list scroll inside the
        // sheet.
        if (data.getArticle() != null) {
            hasArticle = true;
            articleView.setThumbnails(false);
            articleView.update(data.getArticle());
            articleView.setRecyclerNestedScrollingEnabled(true);
        } else {
            hasArticle = false;
            // Clearing the article view keeps the previous marker's article out of the sheet.
            articleView.update((BelsatroArticleData)null);
        }

        titleView.setText(data.getTitle());
        // An empty description hides its view; otherwise the view is shown again, since an earlier
        // marker may have hidden it.
        if (CTextUtils.isEmpty(data.getDescription())) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(data.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        }

        if (data.getImage() == null) {
            sheetImage.setVisibility(View.GONE);
        } else {
            sheetImage.setVisibility(View.VISIBLE);
            BelsatroUtil.image().getImageChooser(data.getImage()).to(sheetImage);
        }

        // This type string must match the "mapItem" favourite query in
        // BelsatroMapFragment.findFavouriteMarkers.
        favouriteView.favouriteType = "mapItem";
        // The marker key together with the type identifies this favourite, and
        // updateFavouriteStatus refreshes the toggle for it.
        favouriteView.favouriteKey = data.getKey();
        favouriteView.updateFavouriteStatus();
        // Called last so that hasArticle already reflects this marker when the open height is
        // chosen.
        setExpanded(true);
    }

    public static final int defaultIndex = 0;


    public final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Clearing the article on hide means the next bindMarker starts from an empty
                // article view.
                articleView.update((BelsatroArticleData)null);
            }

            // The top shadow is shown in every state except fully expanded.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                sheetTopShadow.setVisibility(View.GONE);
            } else {
                sheetTopShadow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            logDebug("onSlide %f", slideOffset);

            // A negative offset means the sheet is below its collapsed position and moving toward
            // hidden. Without an article, once the state reads collapsed or half-expanded during
            // such a slide, the sheet is sent to hidden instead of settling there.
            if (!hasArticle && slideOffset < 0) {
                if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED
                        || sheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {

                    if (sheetBehavior != null) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
            }
        }
    };
}
