/*
 * Builds a map screen from a top search bar, a map or list view swapped inside one container, and
 * an optional bottom sheet. updateContent fetches the map record for the key in the arguments
 * through BelsatroSDK. onMapDataLoaded then creates or refreshes the child fragments and wires
 * this fragment's listener fields into them. A Firebase connection calls updateContent() again
 * whenever it reports an update. Search terms from the top fragment run an asynchronous Realm
 * query whose results replace the markers in both views, while viewMode, mapEnabled,
 * bottomDrawerEnabled and searchEnabled are shared state read by back handling, marker taps and
 * the favourite filter.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.firebase.MapFirebaseConnection;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.List;

public class BelsatroMapContentFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Last record passed to onMapDataLoaded, possibly null; its controls decide which views and
     * features are offered.
     */
    public BelsatroMapData mapData;
    /**
     * Both view fragments are created together on the first non-null load and reused afterwards.
     */
    public BelsatroMapFragment mapFragment;
    public BelsatroMapListFragment listFragment;

    public BelsatroMapTopFragment topFragment;
    public BelsatroMapBottomSheetFragment bottomSheet;

    /**
     * searchEnabled keeps the previous load's value until onMapDataLoaded overwrites it;
     * bottomDrawerEnabled is only assigned inside the bottom-drawer branch, where it becomes true.
     */
    public boolean searchEnabled;
    public boolean bottomDrawerEnabled;

    // Start mode and shown view (1 = map, 2 = list)
    public String currentMode = "map";
    /**
     * Stays 0 until a view is placed; toggleViewMode treats 0 like 2 and shows the map.
     */
    public int viewMode = 0;

    /**
     * Copied from the controls on each load; when false, back handling and list item selection do
     * not switch to the map view.
     */
    public boolean mapEnabled = false;

    public BelsatroMapContentFragment() {
        super();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_fragment;
    }

    /**
     * Back works in stages and returns true while it used the press: an open sheet is collapsed
     * first, then the view returns to the start mode, and only when that view is already shown
     * does it return false so the host can leave. Example: start mode "map" and the user toggled
     * to the list (viewMode 2); the first back shows the map and sets viewMode 1, the second
     * returns false.
     */
    @Override
    public final boolean onBackPressed() {
        boolean expanded = false;

        if (bottomDrawerEnabled && bottomSheet != null) {
            // The sheet counts as open unless it is hidden or collapsed.
            int state = bottomSheet.sheetBehavior.getState();
            expanded = state != BottomSheetBehavior.STATE_HIDDEN && state != BottomSheetBehavior.STATE_COLLAPSED;
        }

        if (expanded) {
            if (bottomSheet != null) {
                bottomSheet.setExpanded(false);
            }

            return true;
        } else if ("list".equals(currentMode) && viewMode != 2 && mapData != null
                && mapData.getControls() != null && mapData.getControls().isListEnabled()) {
            // The left button gets the icon of the view it would switch to, so the map icon goes
            // with the list view.
            replaceFragment(R.id.content_map_container, listFragment, false, true);
            viewMode = 2;

            if (topFragment != null) {
                topFragment.viewMode = viewMode;

                if (topFragment.leftButton != null) {
                    topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_map);
                }
            }

            return true;
        } else if ("map".equals(currentMode) && viewMode != 1) {
            if (mapEnabled) {
                replaceFragment(R.id.content_map_container, mapFragment, false, true);
                viewMode = 1;

                if (topFragment != null) {
                    topFragment.viewMode = viewMode;

                    if (topFragment.leftButton != null) {
                        topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_list);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Without a key no connection is opened; otherwise each update the Firebase connection reports
     * calls updateContent() on this fragment.
     */
    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        if (getMapKey() == null) {
            return;
        }

        BelsatroMapContentFragment mapContentFragment = this;

        // Start firebase connection to update map content on demand.
        MapFirebaseConnection.init(getMapKey()).setOnUpdate(
                () -> mapContentFragment.updateContent()
        ).startConnection(this);
    }

    @Override
    public boolean onUpClick() {
        return OnBackListener.super.onUpClick();
    }

    public final String getMapKey() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getString("intent_belsatro_key");
    }

    @Override
    public final void updateContent(BelsatroScreenActivity context, Bundle savedInstanceState) {
        final String mapKey = getMapKey();

        if (CTextUtils.isEmpty(mapKey)) {
            return;
        }

        // startContentPhase at the end of onMapDataLoaded ends this phase, and that call is
        // reached whether or not the record is null.
        startLoadingPhase();

        BelsatroSDK.getMap(mapKey)
                .onData(this::onMapDataLoaded)
                .load();
    }

    public final void onMapDataLoaded(@Nullable BelsatroMapData mapData) {
        this.mapData = mapData;

        if (mapData != null) {
            String key = getMapKey();
            if (key != null) {
                Bundle arguments = new Bundle();
                arguments.putString("intent_belsatro_key", key);

                // A new top fragment is made on each load, so its favourite state and search help
                // start over; its listener fields are set here because its buttons and search view
                // call them.
                topFragment = new BelsatroMapTopFragment();
                topFragment.setArguments(arguments);
                topFragment.onSearchListener = onSearchTermListener;
                topFragment.onFavouriteListener = onModeChangeListener;
                topFragment.onBackListener = onSearchListener;

                replaceFragment(R.id.content_map_top_view_container, topFragment, false, false);
            }

            String mapKey = getMapKey();

            Bundle arguments = new Bundle();
            arguments.putString("intent_belsatro_key", mapKey);

            // On reload the fragments are kept: clearing listFragment.markers sends its
            // updateContent() back to loadMarkers, and mapFragment.mapData is cleared in the same
            // way before its refresh.
            if (mapFragment == null || listFragment == null) {
                mapFragment = new BelsatroMapFragment();
                listFragment = new BelsatroMapListFragment();
            } else {
                mapFragment.mapData = null;
                mapFragment.updateContent();

                listFragment.markers = null;
                listFragment.updateContent();
            }

            mapFragment.setArguments(arguments);
            mapFragment.mapClickListener = onMapClickListener;
            mapFragment.markerClickListener = onMarkerClickListener;

            listFragment.setArguments(arguments);
            listFragment.itemClickListener = onMarkerSelectListener;

            // With no controls, none of the view, sheet or search setup below runs, so only the
            // top fragment is placed.
            BelsatroMapControlData mapControl = this.mapData.getControls();

            if (mapControl != null) {
                mapEnabled = mapControl.isMapEnabled();

                boolean listEnabled = mapControl.isListEnabled();
                currentMode = mapControl.getStartMode();

                // The list is placed only for start mode "list" with the list enabled; every other
                // combination, including "list" with the list disabled, places the map.
                if ("list".equals(currentMode) && listEnabled) {
                    replaceFragment(R.id.content_map_container, listFragment, false, true);
                    viewMode = 2;

                    if (topFragment != null) {
                        topFragment.viewMode = viewMode;

                        if (topFragment.leftButton != null) {
                            topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_map);
                        }
                    }
                } else {
                    replaceFragment(R.id.content_map_container, mapFragment, false, true);
                    viewMode = 1;

                    if (topFragment != null) {
                        topFragment.viewMode = viewMode;

                        if (topFragment.leftButton != null) {
                            topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_list);
                        }
                    }
                }

                // Uses the search setting from the previous load; it is updated below.
                if (searchEnabled) {
                    if (topFragment != null && topFragment.searchHelpList != null) {
                        topFragment.searchHelpList.setVisibility(View.VISIBLE);
                    }
                }

                // A new sheet replaces any earlier one on each drawer-enabled load.
                if (mapControl.isBottomDrawer()) {
                    bottomSheet = new BelsatroMapBottomSheetFragment();

                    replaceFragment(R.id.content_map_bottom_sheet_container, bottomSheet, false, false);

                    bottomDrawerEnabled = mapControl.isBottomDrawer();

                    if (bottomSheet != null) {
                        bottomSheet.hideNavigation = mapControl.getIsMarkerNativeNavigationLink();
                    }
                }

                searchEnabled = mapControl.isSearchEnabled();
                listFragment.searchEnabled = searchEnabled;
                List<BelsatroSearchHelp> searchHelps = this.mapData.getSearchHelp();

                // The list fragment picks its top margin from searchEnabled and noSearchHelp;
                // noSearchHelp keeps its earlier value when the record has no search help list.
                if (searchHelps != null) {
                    listFragment.noSearchHelp = searchHelps.isEmpty();
                }

            }
        }

        startContentPhase();
    }

    /**
     * Null is ignored, while an empty string reaches searchMarkers and brings back every marker of
     * the map.
     */
    public final BelsatroResultListener<String> onSearchTermListener = searchTerm -> {
        if (searchTerm == null) {
            return;
        }

        searchMarkers(searchTerm);
    };

    /**
     * Wired as the top fragment's onBackListener, which its left button fires with an empty
     * string; the value is ignored and the view is swapped.
     */
    public final BelsatroResultListener<String> onSearchListener = searchTerm -> toggleViewMode(searchTerm);

    /**
     * Wired as the top fragment's onFavouriteListener; the Integer is the top fragment's viewMode,
     * so 2 filters the list and any other value the map.
     */
    public final BelsatroResultListener<Integer> onModeChangeListener = overlayMode -> onFavouriteFilterChanged(overlayMode);

    /**
     * Search and favourite state are reset before the swap: viewMode 1 moves to the list, any
     * other value to the map.
     */
    public final void toggleViewMode(String searchTerm) {
        resetSearchUi();

        if (viewMode == 1) {
            replaceFragment(R.id.content_map_container, listFragment, false, true);
            viewMode = 2;

            if (topFragment != null) {
                topFragment.viewMode = viewMode;

                if (topFragment.leftButton != null) {
                    topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_map);
                }
            }
        } else {
            replaceFragment(R.id.content_map_container, mapFragment, false, true);
            viewMode = 1;

            if (topFragment != null) {
                topFragment.viewMode = viewMode;

                if (topFragment.leftButton != null) {
                    topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_list);
                }
            }
        }
    }


    /**
     * A map tap hides the sheet and keyboard and turns off the favourite filter through
     * resetSearchUi.
     */
    public final BelsatroResultListener<LatLng> onMapClickListener = new BelsatroResultListener<LatLng>() {
        @Override
        public void onResult(LatLng latLng) {
            resetSearchUi();
        }
    };

    /**
     * The sheet is hidden first; a marker with navigation opens its internal URL, otherwise it is
     * selected on the map and, with a drawer, bound to the sheet.
     */
    public final BelsatroResultListener<BelsatroMapMarkerData> onMarkerClickListener = new BelsatroResultListener<BelsatroMapMarkerData>() {
        @Override
        public void onResult(BelsatroMapMarkerData markerData) {
            if (markerData == null) {
                return;
            }

            hideBottomSheet();

            if (markerData.getNavigation() != null) {
                String path = markerData.getNavigation().getInternalUrl();
                OnBelsatroContentClick.internalUrl(path).openContent();
            } else {
                mapFragment.selectMarker(markerData);

                if (bottomDrawerEnabled) {
                    bottomSheet.bindMarker(markerData);
                }
            }
        }
    };

    public final BelsatroResultListener<BelsatroMapMarkerData> onMarkerSelectListener = new BelsatroResultListener<BelsatroMapMarkerData>() {
        @Override
        public void onResult(BelsatroMapMarkerData markerData) {
            onMarkerSelected(markerData);
        }
    };

    /**
     * Handles a list tap like a map marker tap, except that when the map is enabled the map view
     * is brought forward, centred on the marker's first point and the marker selected; the sheet
     * is bound even when the map is disabled.
     */
    public final void onMarkerSelected(BelsatroMapMarkerData markerData) {
        if (markerData == null) {
            return;
        }

        hideBottomSheet();

        if (markerData.getNavigation() != null) {
            String path = markerData.getNavigation().getInternalUrl();
            OnBelsatroContentClick.internalUrl(path).openContent();
        } else {
            if (mapEnabled) {
                replaceFragment(R.id.content_map_container, mapFragment, false, true);
                viewMode = 1;

                if (topFragment != null) {
                    topFragment.viewMode = viewMode;

                    if (topFragment.leftButton != null) {
                        topFragment.leftButton.setImageResource(R.drawable.belsatro_ic_list);
                    }
                }

                // Focus and selection need a created map view and at least one point; otherwise
                // the view switches but nothing is moved or selected.
                if (mapFragment.mapView != null && !markerData.getPoints().isEmpty()) {
                    BelsatroMapPoint point = markerData.getPoints().first();
                    mapFragment.mapView.focusOnPoint(point);

                    // Make map marker selected.
                    mapFragment.selectMarker(markerData);
                }
            }

            if (bottomDrawerEnabled) {
                bottomSheet.bindMarker(markerData);
            }
        }
    }

    /**
     * Leaves the search text untouched; if the favourite filter was on, it is turned off and the
     * unfiltered markers are put back into the current view.
     */
    public final void resetSearchUi() {
        hideBottomSheet();

        if (topFragment != null) {
            if (topFragment.searchView != null) {
                // Hide keyboard.
                BelsatroUtil.text().toggleKeyboard(topFragment.searchView.editTextView, false);
            }

            // The flag is cleared first because onFavouriteFilterChanged reads it to decide
            // whether to filter.
            if (topFragment.favouriteSelected) {
                topFragment.favouriteSelected = false;
                topFragment.favouriteButton.setImageResource(R.drawable.belsatro_ic_star_hollow);
                onFavouriteFilterChanged(viewMode);
            }
        }
    }

    /**
     * overlayMode 2 rebuilds the list adapter, either from the markers that have a favourite
     * record or from all of listFragment.markers; any other value works on the map, where
     * filtering goes to refreshMarkers and unfiltering restores mapFragment.markers, which after a
     * search holds the search results.
     */
    public final void onFavouriteFilterChanged(final Integer overlayMode) {
        if (overlayMode == null) {
            return;
        }

        final boolean filter = topFragment.favouriteSelected;

        if (overlayMode == 2) {
            if (listFragment.markers == null) {
                return;
            }

            if (listFragment.markerAdapter != null) {
                listFragment.markerAdapter.clear();
                listFragment.markerAdapter.notifyDataSetChanged();
            }

            if (filter) {
                // Each marker costs one Realm read; with 30 markers and 4 favourites the adapter
                // ends with those 4 entries.
                for (BelsatroMapMarkerData markerData : listFragment.markers) {
                    BelsatroFavouriteData favouriteData = BelsatroMapListFragment.getFavourite(markerData);

                    if (favouriteData != null) {
                        listFragment.markerAdapter.add(markerData.getKey(), markerData);
                        listFragment.markerAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                listFragment.addMarkersToAdapter();
            }

        } else {
            if (mapFragment.mapView == null) {
                return;
            }

            if (filter) {
                mapFragment.refreshMarkers();
            } else {
                mapFragment.mapView.setMarkerData(mapFragment.markers);
            }
        }
    }

    /**
     * The map is updated only once its view exists: its marker list is refilled in place under a
     * lock on that list object and handed back to the map view. The list drops its old markers and
     * adapter entries, takes the new list as its own and refills the adapter.
     */
    public final void showSearchResults(List<BelsatroMapMarkerData> markers) {
        if (markers == null || listFragment == null || mapFragment == null) {
            return;
        }

        if (mapFragment.mapView != null) {
            // Update map fragment
            if (mapFragment.mapView != null) {
                mapFragment.mapView.clearOverlays();
            }

            synchronized (mapFragment.markers) {
                mapFragment.markers.clear();
                mapFragment.markers.addAll(markers);
            }
            mapFragment.mapView.setMarkerData(mapFragment.markers);
        }


        // Update list fragment.
        if (listFragment.markerAdapter != null && listFragment.markers != null) {
            listFragment.markers.clear();

            if (listFragment.markerAdapter != null) {
                listFragment.markerAdapter.clear();
                listFragment.markerAdapter.notifyDataSetChanged();
            }
        }

        listFragment.markers = markers;
        listFragment.addMarkersToAdapter();

        if (bottomSheet != null) {
            bottomSheet.setExpanded(false);
        }
    }

    /**
     * Collapses the sheet and then hides it fully; nothing happens unless a load enabled the
     * drawer.
     */
    public final void hideBottomSheet() {
        if (bottomDrawerEnabled && bottomSheet != null) {
            bottomSheet.setExpanded(false);

            BottomSheetBehavior sheetBehavior = bottomSheet.sheetBehavior;

            if (sheetBehavior != null) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }
    }

    /**
     * Runs asynchronously and passes the result to showSearchResults. Markers must belong to this
     * map; with a term, one matches when its title, description or searchTerms contains it
     * ignoring case, so "park" matches a description holding "Parking".
     */
    public final void searchMarkers(String searchTerm) {
        final String mapKey = getMapKey();

        BelsatroRealmHelper.read(realm -> {
                    RealmResults<BelsatroMapMarkerData> markerList;

                    if (CTextUtils.isEmpty(searchTerm)) {
                        markerList = realm.where(BelsatroMapMarkerData.class)
                                .equalTo("mapKey", mapKey)
                                .findAll();
                    } else {
                        markerList = realm.where(BelsatroMapMarkerData.class)
                                .equalTo("mapKey", mapKey)
                                .and()
                                .beginGroup()
                                .contains("title", searchTerm, Case.INSENSITIVE)
                                .or()
                                .contains("description", searchTerm, Case.INSENSITIVE)
                                .or()
                                .contains("searchTerms", searchTerm, Case.INSENSITIVE)
                                .endGroup()
                                .findAll();
                    }

                    if (markerList != null) {
                        // copyFromRealm returns unmanaged objects, so the list no longer depends
                        // on the Realm instance used for the query.
                        return realm.copyFromRealm(markerList);
                    }

                    return null;
                }
        ).onResult(this::showSearchResults).runTransactionAsync();
    }
}
