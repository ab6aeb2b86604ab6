/*
 * Drives a map screen through a chain of asynchronous steps: updateContent, finding no map data,
 * reads the map from Realm by the fragment's "intent_belsatro_key" argument, and a found map then
 * loads that map's markers from Realm. If none are stored, fetchMarkers requests pages from the
 * network until no next-page key comes back, sets allMarkersLoaded and reads Realm again. Because
 * of that flag, an empty server result ends the chain instead of refetching forever. Once markers
 * are present, updateContent passes the map data, markers and both click listeners to the map
 * view. refreshMarkers reuses the in-memory marker list to show only markers saved as favourites.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmFinder;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.map.view.BelsatroMapView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.web.request.map.FetchMapMarkers;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen for the key passed as "intent_belsatro_key". It loads map data, then markers from
 * Realm, and pages them from the network when none are stored.
 */
public class BelsatroMapFragment extends BelsatroContentFragment {

    /**
     * Set in onLayoutCreated; the null checks elsewhere cover calls made before the layout exists.
     */
    public BelsatroMapView mapView;
    /**
     * Detached Realm copy set by loadMapData; while it is null, updateContent only starts loading.
     */
    public BelsatroMapData mapData;
    /**
     * Both listeners are handed to the map view on each updateContent, so they must be assigned
     * before that call to take effect.
     */
    public BelsatroResultListener mapClickListener;
    public BelsatroResultListener markerClickListener;
    /**
     * Detached marker copies for this map, shared between loadMarkers' result callback and
     * findFavouriteMarkers, which runs inside a Realm read; every access in this class locks on
     * the list itself.
     */
    public final ArrayList markers = new ArrayList();
    /**
     * Set after the last network page, so loadMarkers does not start another fetch when Realm
     * still holds no markers.
     */
    public boolean allMarkersLoaded = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_layout;
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        // Forwards destroy to the map view, matching the onCreate it received in onLayoutCreated.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public final void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        mapView = (BelsatroMapView) findViewById(R.id.content_map_view);
        // Init mapView
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        logDebug("onMapReady update content");
        // Without map data, nothing is passed to the map view yet; the load chain ends in another
        // content update.
        if (mapData == null) {
            loadMapData();
            return;
        }

        if (mapView != null) {
            mapView.setMapData(mapData);
            mapView.applyMapControls();
            mapView.setMarkerData(markers);
            mapView.setOnMapClickListener(mapClickListener);
            mapView.setMarkerClickListener(markerClickListener);
        }
    }

    public final void loadMapData(){
        String key = null;
        Bundle args = getArguments();
        if (args != null)
            key = args.getString("intent_belsatro_key");

        // Fetching map data from realm on a background thread.
        final String mapKey = key;
        BelsatroRealmHelper.read(realm -> {
            BelsatroMapData copy = null;
            BelsatroMapData data = RealmFinder.findByKey(realm, BelsatroMapData.class, "key", mapKey);
            // copyFromRealm detaches the record so it stays usable after the read's Realm instance
            // is closed.
            if (data != null)
                copy = realm.copyFromRealm(data);

            return copy;
        }).onResult(mapData -> {
            // A missing map record ends the chain here, so no markers are loaded or fetched.
            if (mapData != null) {
                // Save data to object variable
                this.mapData = mapData;
                // Fetch markers
                loadMarkers();
            }
        }).runTransactionAsync();
    }

    /**
     * Finds markers from local data source
     * Load markers from network if data source is empty
     */
    public final void loadMarkers() {
        String mapKey = null;
        Bundle args = getArguments();
        if (args != null)
            mapKey = args.getString("intent_belsatro_key");

        String finalMapKey = mapKey;
        BelsatroRealmHelper.read(backgroundRealm -> {
            RealmResults<BelsatroMapMarkerData> result = backgroundRealm.where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", finalMapKey).findAll();
            if (result != null) {
                // Copied for the same reason as the map data, because the list is kept in a field
                // after the read ends.
                return backgroundRealm.copyFromRealm(result);
            }
            return null;
        }).onResult(data -> {
            // Handle result
            if (data != null && !data.isEmpty()) {
                // The list is replaced in place rather than reassigned, because the field is final
                // and is also the lock.
                synchronized (markers) {
                    markers.clear();
                    markers.addAll(data);
                }
                updateContent();
            } else if (!allMarkersLoaded) {
                fetchMarkers(null);
            }
        }).runTransactionAsync();
    }

    /**
     * Fetches markers from cloud to realm
     * Calls new fetch while the request returns a next page key.
     *
     * @param cursorKey cursor index
     */
    public final void fetchMarkers(String cursorKey) {
        String mapKey = null;
        Bundle args = getArguments();
        if (args != null)
            mapKey = args.getString("intent_belsatro_key");

        // Without a key there is nothing to request, so allMarkersLoaded stays false.
        if (CTextUtils.isEmpty(mapKey))
            return;

        final FetchMapMarkers request = new FetchMapMarkers(mapKey, cursorKey);
        // Each page requests the next one from its after-request listener. With next keys "a",
        // then "b", then empty, three requests run, and only then does loadMarkers read everything
        // from Realm.
        request.setOnAfterRequestListener(result -> {
            String nextCursor = request.getNextPageKey();

            if (!CTextUtils.isEmpty(nextCursor)) {
                fetchMarkers(nextCursor);
            } else {
                allMarkersLoaded = true;
                loadMarkers();
            }
        });

        request.runRequest();
    }

    public final void refreshMarkers() {
        BelsatroRealmHelper.read(this::findFavouriteMarkers)
                .onResult(this::showMarkers)
                .runTransactionAsync();
    }

    public final void selectMarker(BelsatroMapMarkerData data) {
        if (mapView == null || data == null)
            return;

        // Only "point" markers get the selected icon and bounce; any other type just resets the
        // marker icon.
        if ("point".equals(data.getType())) {
            // Deselect the previously selected marker
            if (mapView.pendingMarker != null && !CTextUtils.isSame(data.getKey(), mapView.pendingMarker.getKey())) {
                mapView.updateMarkerIcon();
            }
            Marker marker = mapView.findPointMarker(data.getKey());
            // This is assigned even when no marker matches, which leaves animatedMarker null.
            mapView.animatedMarker = marker;
            if (marker != null) {
                // The matched marker gets the default bitmap and becomes pendingMarker, so the
                // next selection of a different point resets it first.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(mapView.defaultMarkerBitmap));
                mapView.pendingMarker = data;
                mapView.playBounceAnimation();
            }
        } else {
            mapView.updateMarkerIcon();
        }
    }

    /**
     * Updates UI with list of marker data.
     *
     * @param markerDataList list of markers
     */
    public final void showMarkers(List markerDataList) {
        if (mapView == null)
            return;

        // Overlays are cleared before the empty check, so an empty list leaves the map with no
        // markers.
        mapView.clearOverlays();
        if (markerDataList.isEmpty())
            return;

        mapView.setMarkerData(markerDataList);
    }

    public final List<BelsatroMapMarkerData> findFavouriteMarkers(Realm realm) {
        List<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class)
                .equalTo("type", "mapItem").findAll();

        List<BelsatroMapMarkerData> data = new ArrayList<>();

        ArrayList<BelsatroMapMarkerData> snapshot;
        // Copying under the lock lets the nested loops below run without holding it.
        synchronized (markers) {
            snapshot = new ArrayList<BelsatroMapMarkerData>(markers);
        }
        for (BelsatroMapMarkerData markerData : snapshot) {
            // A marker is added once for each favourite record with its key, so two "mapItem"
            // favourites with the same key add it twice.
            for (BelsatroFavouriteData favouriteData : favourites) {
                if (favouriteData.getKey().equals(markerData.getKey()))
                    data.add(markerData);
            }
        }

        return data;
    }
}
