/*
 * Draws the map screen's top bar: a search card with a search view, a horizontal row of search
 * help items, a left button and a favourite star. User actions leave only through the three
 * listener fields, which the content fragment sets before placing it, and favouriteSelected and
 * viewMode are shared with that fragment. updateContent first loads the map record from Realm
 * asynchronously, then runs again from onMapLoaded to fill the help row.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import searchadapter.SearchHelpAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmFinder;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.RealmList;

public class BelsatroMapTopFragment extends BelsatroContentFragment {

    public SearchHelpAdapter searchHelpAdapter;
    /**
     * Stays null when no record is found, so the help row then stays empty.
     */
    public RealmList<BelsatroSearchHelp> searchHelps = null;

    public boolean favouriteSelected = false;

    /**
     * Set by the content fragment on each view swap and sent back through onFavouriteListener so
     * the filter targets the shown view.
     */
    public int viewMode;

    // Views
    public View searchCard;
    public BelsatroSearchView searchView;
    public RecyclerView searchHelpList;
    public ImageButton leftButton;
    public ImageButton favouriteButton;

    // Listeners
    public BelsatroResultListener<String> onSearchListener = null;
    public BelsatroResultListener<String> onBackListener = null;
    public BelsatroResultListener<Integer> onFavouriteListener = null;


    public BelsatroMapTopFragment() {
        super();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_top_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        searchCard = findViewById(R.id.content_map_search_card);
        searchView = (BelsatroSearchView) findViewById(R.id.content_map_search_view);
        searchHelpList = (RecyclerView) findViewById(R.id.content_search_helps);
        leftButton = (ImageButton) findViewById(R.id.content_map_left_button);
        favouriteButton = (ImageButton) findViewById(R.id.content_map_favourites_button);

        searchHelpAdapter = new SearchHelpAdapter();
        searchHelpAdapter.itemClickListener = (BelsatroResultListener<BelsatroSearchHelp>) this::onSearchHelpClicked;

        searchHelpList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        searchHelpList.setAdapter(searchHelpAdapter);

        // Set search view listener.
        searchView.setOnSearchListener(this::onSearchTextChanged);

        // The empty string is ignored by the content fragment, which swaps between map and list.
        leftButton.setOnClickListener(v -> onBackListener.onResult(""));

        favouriteButton.setOnClickListener(this::onFavouriteClicked);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity context, Bundle savedInstanceState) {
        // The second pass keys each help item by its index, so item 0 gets "0", and restores the
        // filled star when the filter is on.
        if (searchHelps == null) {
            loadMap();
        } else {
            if (!searchHelps.isEmpty()) {
                for (int i = 0; i < searchHelps.size(); i++) {
                    BelsatroSearchHelp searchHelp = searchHelps.get(i);

                    searchHelpAdapter.add(String.valueOf(i), searchHelp);

                    searchHelpAdapter.notifyDataSetChanged();
                }

            }

            if (favouriteSelected) {
                favouriteButton.setImageResource(R.drawable.belsatro_ic_star_filled);
            }
        }
    }

    /**
     * The new state is set before the listener runs, because the content fragment reads
     * favouriteSelected while filtering.
     */
    public final void onFavouriteClicked(View view) {
        favouriteSelected = !favouriteSelected;

        if (favouriteSelected) {
            favouriteButton.setImageResource(R.drawable.belsatro_ic_star_filled);
        } else {
            favouriteButton.setImageResource(R.drawable.belsatro_ic_star_hollow);
        }

        onFavouriteListener.onResult(viewMode);
    }

    /**
     * Clears any favourite filter, reporting it only when one was active, then writes the term and
     * puts the cursor after its last character.
     */
    public final void onSearchHelpClicked(BelsatroSearchHelp searchHelp) {
        if (searchHelp == null) {
            return;
        }

        favouriteButton.setImageResource(R.drawable.belsatro_ic_star_hollow);
        if (favouriteSelected) {
            favouriteSelected = false;
            onFavouriteListener.onResult(viewMode);
        }

        searchView.setSearchTerm(searchHelp.getTerm());

        // Put cursor to end of text.
        searchView.requestFocus();
        searchView.setSelection(searchHelp.getTerm().length());
    }

    public final void onSearchTextChanged(String searchTerm) {
        onSearchListener.onResult(searchTerm);
    }

    public final void loadMap() {
        final String mapKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key");

        BelsatroRealmHelper.read(
                realm -> {
                    BelsatroMapData mapData = RealmFinder.findFirst(realm, BelsatroMapData.class, "key", mapKey);
                    if (mapData != null) {
                        return realm.copyFromRealm(mapData);
                    }
                    return null;
                }
        ).onResult(this::onMapLoaded).runTransactionAsync();
    }

    /**
     * The left button shows only when both map and list are enabled; with search disabled the card
     * turns INVISIBLE, keeping its space, and the help row is removed.
     */
    public final void onMapLoaded(BelsatroMapData mapData) {
        if (mapData == null) {
            return;
        }

        searchHelps = mapData.getSearchHelp();

        BelsatroMapControlData mapControl = mapData.getControls();

        if (mapControl != null) {
            boolean mapEnabled = mapControl.isMapEnabled();
            boolean showLeftButton = mapEnabled && mapControl.isListEnabled();
            if (leftButton != null) {
                leftButton.setVisibility(showLeftButton ? View.VISIBLE : View.GONE);
            }

            boolean searchEnabled = mapControl.isSearchEnabled();

            if (!searchEnabled) {
                searchCard.setVisibility(View.INVISIBLE);
                searchHelpList.setVisibility(View.GONE);
            }
        }

        updateContent();
    }
}
