/*
 * Robolectric tests that open the map content screen through its internal map link, load the
 * markers from a local test server, and then use the top bar, list, search chips and bottom sheet
 * as a user would. openMap builds the activity and searches the fragment tree for the map
 * fragment. openList then waits for four fetched markers and switches to list mode with the top
 * bar's left button. Tests assert on fragment fields such as viewMode, the adapters and the sheet
 * state, and on the intents the app starts, polling through TestHost.waitFor so that assertions
 * run only after the asynchronous loads have landed.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import mapadapter.MapMarkerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapContentTest {

    /**
     * Kept in a field so tests can reach the back dispatcher and isFinishing after openMap
     * returns.
     */
    private BelsatroScreenActivity activity;

    @Before
    public void setUp() {
        // Screens load their content from the local server, so it must be running before any
        // activity is built.
        TestHost.startServer();
    }

    private BelsatroMapContentFragment openMap() {
        Intent intent = new OnBelsatroContentClick().setInternalUrl("belsatro://map/city-map")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        // A one-element array lets the lambda store the found fragment, since a lambda may only
        // capture effectively final locals.
        BelsatroMapContentFragment[] map = new BelsatroMapContentFragment[1];
        // The screen counts as ready only when the map fragment exists and both its top bar and
        // map children are set; checking only the outer fragment would let later field reads hit
        // null.
        TestHost.waitFor("the map screen", () -> (map[0] = find(activity.getSupportFragmentManager())) != null
                && map[0].topFragment != null && map[0].mapFragment != null);
        return map[0];
    }

    /**
     * Depth-first search that checks each fragment at this level and then its child manager,
     * returning the first match, or null when the tree holds none.
     */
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
        // Waiting for all four markers before toggling means the list is built from the full set
        // rather than a partial fetch.
        TestHost.waitFor("markers fetched", () -> map.mapFragment.markers.size() == 4);
        map.topFragment.leftButton.performClick();
        TestHost.waitFor("the list", () -> rows(map) == 4);
        return map;
    }

    /**
     * Returns -1 while the list fragment has no adapter yet, so a wait for a count such as 4 keeps
     * polling instead of throwing.
     */
    private static int rows(BelsatroMapContentFragment map) {
        return map.listFragment.markerAdapter == null ? -1 : map.listFragment.markerAdapter.getRealItemCount();
    }

    /**
     * Scrolls the recycler to the adapter row whose title matches (the last match wins if titles
     * repeat), then waits until that row is attached as a child and clicks its item view.
     */
    private static void clickRow(BelsatroMapContentFragment map, String title) {
        RecyclerView list = map.listFragment.getView().findViewById(R.id.content_map_list_recycler_view);
        for (int i = 0; i < rows(map); i++) {
            if (title.equals(map.listFragment.markerAdapter.getItem(i).getTitle())) list.scrollToPosition(i);
        }
        View[] row = new View[1];
        TestHost.waitFor("row " + title, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only attached children can be clicked, so the match is made on live view holders
                // rather than on adapter items.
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
        RecyclerView chips = map.topFragment.searchHelpList;
        // The second of the two search help chips fills the search text with "park", as the next
        // assert shows.
        TestHost.waitFor("the search help chips", () -> chips.getChildCount() == 2);
        chips.getChildAt(1).performClick();
        TestHost.waitFor("the search", () -> rows(map) == 1);
        assertEquals("park", map.topFragment.searchView.editTextView.getText().toString());
        assertEquals("Central park", map.listFragment.markerAdapter.getItem(0).getTitle());
        // No title contains "sea", so a single remaining row shows that the search also looks at
        // the description.
        map.topFragment.searchView.editTextView.setText("sea");
        TestHost.waitFor("the search by description", () -> rows(map) == 1
                && "marker-cafe".equals(map.listFragment.markerAdapter.getItem(0).getKey()));
        map.topFragment.searchView.editTextView.setText("");
        TestHost.waitFor("every marker again", () -> rows(map) == 4);
    }

    @Test
    public void favouriteMarkedInSheetFiltersList() {
        BelsatroMapContentFragment map = openList();
        clickRow(map, "Harbour cafe");
        TestHost.waitFor("the sheet", () -> map.bottomSheet.favouriteView.favouriteStatus != null);
        // Choosing a row moves the screen to view mode 1 and opens the sheet for that marker; the
        // back steps below expect the same mode.
        assertEquals(1, map.viewMode);
        assertEquals("Harbour cafe", map.bottomSheet.titleView.getText().toString());
        map.bottomSheet.favouriteView.performClick();
        TestHost.waitFor("the favourite", () -> Boolean.TRUE.equals(map.bottomSheet.favouriteView.favouriteStatus));
        map.bottomSheet.navigationButton.performClick();
        // The navigation button starts a geo Uri built from the marker's coordinates to six
        // decimals, used both as the location and as the query.
        assertEquals("geo:60.167500,24.952000?q=60.167500,24.952000",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        map.topFragment.favouriteButton.performClick();
        // With the favourite filter on, the map view keeps only the one marker just marked.
        TestHost.waitFor("the map's favourites", () -> map.mapFragment.mapView.markerDataList.size() == 1);

        // Back closes the sheet first and stays on the map.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestHost.waitFor("the sheet to hide", () -> map.bottomSheet.sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(1, map.viewMode);

        map.topFragment.leftButton.performClick();
        TestHost.waitFor("the list", () -> rows(map) == 4);
        // The favourite button toggles: the first click narrows the list to favourites, and the
        // second restores all four rows.
        map.topFragment.favouriteButton.performClick();
        TestHost.waitFor("the favourites", () -> rows(map) == 1);
        assertEquals("marker-cafe", map.listFragment.markerAdapter.getItem(0).getKey());
        map.topFragment.favouriteButton.performClick();
        TestHost.waitFor("every marker again", () -> rows(map) == 4);

        // From the list, back returns to the map, the start view.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, map.viewMode);
        // isFinishing stays false, so back was handled by the screen instead of closing the
        // activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void markerWithNavigationOpensItsContent() {
        BelsatroMapContentFragment map = openList();
        clickRow(map, "Event zone");
        // A marker with a navigation link starts the linked content's screen, with its internal
        // URL as an intent extra, and the view mode becomes 2 instead of the sheet opening.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("belsatro://article/welcome", next.getStringExtra("intent_internal_url"));
        assertEquals(2, map.viewMode);
    }
}
