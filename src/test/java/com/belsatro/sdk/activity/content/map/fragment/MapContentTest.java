package com.belsatro.sdk.activity.content.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;

import mapadapter.MapMarkerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapContentTest {

    private BelsatroScreenActivity activity;

    @Before
    public void setUp() {
        TestHost.startServer();
        // TEMP until the manifest has the play-services meta-data
        try {
            Class<?> c = Class.forName("com.google.android.gms.common.internal.zzae");
            java.lang.reflect.Field f = c.getDeclaredField("zzb"); f.setAccessible(true); f.setBoolean(null, true);
            f = c.getDeclaredField("zzd"); f.setAccessible(true); f.setInt(null, com.google.android.gms.common.GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private BelsatroMapContentFragment openMap() {
        Intent intent = new OnBelsatroContentClick().setInternalUrl("belsatro://map/city-map")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        BelsatroMapContentFragment[] map = new BelsatroMapContentFragment[1];
        TestHost.waitFor("the map screen", () -> (map[0] = find(activity.getSupportFragmentManager())) != null
                && map[0].topFragment != null && map[0].mapFragment != null);
        return map[0];
    }

    private static BelsatroMapContentFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof BelsatroMapContentFragment) return (BelsatroMapContentFragment) f;
            BelsatroMapContentFragment inner = find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /** The list as the top bar's toggle shows it, once the map mode has fetched the markers. */
    private BelsatroMapContentFragment openList() {
        BelsatroMapContentFragment map = openMap();
        TestHost.waitFor("markers fetched", () -> map.mapFragment.markers.size() == 4);
        map.topFragment.leftButton.performClick();
        TestHost.waitFor("the list", () -> rows(map) == 4);
        return map;
    }

    private static int rows(BelsatroMapContentFragment map) {
        return map.listFragment.markerAdapter == null ? -1 : map.listFragment.markerAdapter.getRealItemCount();
    }

    private static void clickRow(BelsatroMapContentFragment map, String title) {
        RecyclerView list = map.listFragment.getView().findViewById(R.id.content_map_list_recycler_view);
        for (int i = 0; i < rows(map); i++) {
            if (title.equals(map.listFragment.markerAdapter.getItem(i).getTitle())) list.scrollToPosition(i);
        }
        View[] row = new View[1];
        TestHost.waitFor("row " + title, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                MapMarkerAdapter.MarkerViewHolder holder = (MapMarkerAdapter.MarkerViewHolder) list.getChildViewHolder(list.getChildAt(i));
                if (title.contentEquals(holder.titleText.getText())) row[0] = holder.itemView;
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    @Test
    public void listsMarkersFromServerAndSearchNarrowsThem() {
        BelsatroMapContentFragment map = openList();
        map.topFragment.searchView.editTextView.setText("coffee");
        TestHost.waitFor("the search", () -> rows(map) == 1);
        assertEquals("Harbour cafe", map.listFragment.markerAdapter.getItem(0).getTitle());
        map.topFragment.searchView.editTextView.setText("");
        TestHost.waitFor("every marker again", () -> rows(map) == 4);
    }

    @Test
    public void favouriteMarkedInSheetFiltersList() {
        BelsatroMapContentFragment map = openList();
        clickRow(map, "Harbour cafe");
        TestHost.waitFor("the sheet", () -> map.bottomSheet.favouriteView.favouriteStatus != null);
        assertEquals(1, map.viewMode);
        assertEquals("Harbour cafe", map.bottomSheet.titleView.getText().toString());
        map.bottomSheet.favouriteView.performClick();
        TestHost.waitFor("the favourite", () -> Boolean.TRUE.equals(map.bottomSheet.favouriteView.favouriteStatus));

        map.topFragment.leftButton.performClick();
        TestHost.waitFor("the list", () -> rows(map) == 4);
        map.topFragment.favouriteButton.performClick();
        TestHost.waitFor("the favourites", () -> rows(map) == 1);
        assertEquals("marker-cafe", map.listFragment.markerAdapter.getItem(0).getKey());
        map.topFragment.favouriteButton.performClick();
        TestHost.waitFor("every marker again", () -> rows(map) == 4);
    }

    @Test
    public void markerWithNavigationOpensItsContent() {
        BelsatroMapContentFragment map = openList();
        clickRow(map, "Event zone");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("belsatro://article/welcome", next.getStringExtra("intent_internal_url"));
        assertEquals(2, map.viewMode);
    }
}
