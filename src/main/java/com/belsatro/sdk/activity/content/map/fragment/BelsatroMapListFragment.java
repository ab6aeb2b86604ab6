/*
 * Lists the markers of one map, chosen by the key in the arguments, in a vertical RecyclerView.
 * updateContent runs in two passes: with no markers it starts an asynchronous Realm load, and the
 * callback stores the detached result and calls updateContent again to fill the adapter and set
 * the top margin. The content fragment also writes markers, the search flags and itemClickListener
 * directly, and calls addMarkersToAdapter itself for searches and favourite filtering.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import mapadapter.MapMarkerAdapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmResults;

import java.util.List;

public class BelsatroMapListFragment extends BelsatroContentFragment {

    /**
     * Null means not loaded and makes updateContent query Realm; any non-null list, even an empty
     * one, is shown as is.
     */
    public List<BelsatroMapMarkerData> markers = null;

    public MapMarkerAdapter markerAdapter;

    public boolean searchEnabled = true;
    /**
     * Set by the content fragment; read only to choose the top margin.
     */
    public boolean noSearchHelp = false;

    // Views
    public RelativeLayout contentLayout;

    // Listeners
    public BelsatroResultListener itemClickListener;

    public BelsatroMapListFragment() {
        super();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_list_layout;
    }

    /**
     * itemClickListener is copied into the adapter here, so it must be assigned before the layout
     * is created; later changes do not reach the adapter.
     */
    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.content_map_list_recycler_view);

        contentLayout = (RelativeLayout) findViewById(R.id.main_content_layout);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        markerAdapter = new MapMarkerAdapter();

        recyclerView.setAdapter(markerAdapter);

        markerAdapter.itemClickListener = itemClickListener;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity context, Bundle savedInstanceState) {
        if (markers == null) {
            loadMarkers();
        } else {
            addMarkersToAdapter();

            // The margin is 100 dp when search is enabled and search help exists, otherwise 50 dp;
            // search on with an empty help list gives the 50 dp offset.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();

            if (searchEnabled) {
                if (noSearchHelp) {
                    layoutParams.setMargins(0, BelsatroUtil.view().dpToPx(50.0F), 0, 0);
                } else {
                    layoutParams.setMargins(0, BelsatroUtil.view().dpToPx(100.0F), 0, 0);
                }
            } else {
                layoutParams.setMargins(0, BelsatroUtil.view().dpToPx(50.0F), 0, 0);
            }

            contentLayout.requestLayout();
        }
    }

    /**
     * A null result leaves markers null and the list empty; a non-null one triggers the second
     * updateContent pass.
     */
    public final void loadMarkers() {
        final String mapKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key");

        BelsatroRealmHelper.read(realm -> {
                    RealmResults<BelsatroMapMarkerData> result = realm.where(BelsatroMapMarkerData.class)
                            .equalTo("mapKey", mapKey)
                            .findAll();

                    if (result != null) {
                        return realm.copyFromRealm(result);
                    }

                    return null;
                }
        ).onResult(
                new BelsatroResultListener<List<BelsatroMapMarkerData>>() {
                    @Override
                    public void onResult(List<BelsatroMapMarkerData> markerList) {
                        if (markerList != null) {
                            markers = markerList;
                            updateContent();
                        }
                    }
                }
        ).runTransactionAsync();
    }

    /**
     * Appends without clearing, so callers empty the adapter before replacing its content; items
     * are keyed by marker key.
     */
    public final void addMarkersToAdapter() {
        if (markerAdapter == null || markers == null) {
            return;
        }

        for (BelsatroMapMarkerData markerData : markers) {
            markerAdapter.add(markerData.getKey(), markerData);
            markerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a detached copy of the favourite record for the marker's key, or null, taking it
     * straight from getData() instead of through an onResult callback.
     */
    public static BelsatroFavouriteData getFavourite(final BelsatroMapMarkerData markerData) {
        return (BelsatroFavouriteData) BelsatroRealmHelper.read(realm -> {
                    BelsatroFavouriteData favourite = BelsatroMapMarkerData.isFavourite(markerData.getKey(), realm);
                    if (favourite != null) {
                        return realm.copyFromRealm(favourite);
                    }
                    return null;
                })
                .getData();
    }
}
