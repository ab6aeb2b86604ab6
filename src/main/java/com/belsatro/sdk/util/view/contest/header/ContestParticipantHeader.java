/*
 * A header view that inflates a layout holding a tab bar of three image-button toggles (swipe,
 * grid and results) above a container for an optional caller-supplied header view. Construction
 * registers the three toggles with the tab bar, selects grid, and hides the bar if a stored
 * preference says so. The custom header container is shown only while grid or results is the
 * selected tab, and that is re-evaluated only through update, setCustomHeader or init. The show
 * methods change one toggle's visibility and then recompute whether the bar stays visible, and the
 * selection queries combine the tab selection with the grid toggle's visibility.
 */
package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Contestin osallistujanäkymän yläosa ja custom header.
 * <p>
 * Sisältää vaihtopainikkeet näytettäviin listatyyleihin (swipe, grid ja tulokset).
 */
public class ContestParticipantHeader extends FrameLayout {

    /**
     * Preference key read in init; a stored true makes the tab bar start hidden.
     */
    public static final String TAB_LAYOUT_HIDDEN = "intent_keys_tab_layout_hidden";

    private ViewGroup customHeaderLayout;

    private ContestTabHeader tabHeader;
    private ImageButton toggleSwipe;
    private ImageButton toggleGrid;
    private ImageButton toggleResults;

    public ContestParticipantHeader(@NonNull Context context) {
        super(context);
        init();
    }

    public ContestParticipantHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContestParticipantHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The bar is hidden whenever grid is gone; with grid visible it shows only if swipe or results
     * is also visible, so a bar holding only the grid toggle is hidden. Example: showSwipe(false)
     * then showResults(false) hides the bar. This recomputation ignores the stored preference
     * applied in init.
     */
    private void checkTabBarVisibility() {
        if (toggleGrid.getVisibility() == GONE) {
            tabHeader.setVisibility(GONE);
        } else {
            if (toggleSwipe.getVisibility() == VISIBLE || toggleResults.getVisibility() == VISIBLE) {
                tabHeader.setVisibility(VISIBLE);
            } else {
                tabHeader.setVisibility(GONE);
            }
        }
    }

    private void init() {
        // attachToRoot true puts the inflated layout inside this FrameLayout, so the findViewById
        // calls below must come after it.
        LayoutInflater.from(getContext()).inflate(R.layout.contest_participant_recycler_header, this, true);

        customHeaderLayout = findViewById(R.id.contest_participant_header_custom_layout);

        tabHeader = findViewById(R.id.contest_tab_header);
        toggleSwipe = findViewById(R.id.gig_header_toggle_swipe_button);
        toggleGrid = findViewById(R.id.gig_header_toggle_grid_button);
        toggleResults = findViewById(R.id.gig_header_toggle_results_button);

        tabHeader.setSelectedColor(ContextCompat.getColor(getContext(), R.color.belsatro_black));
        tabHeader.setDeselectedColor(ContextCompat.getColor(getContext(), R.color.belsatro_black_70));
        // Tabs are added in swipe, grid, results order, and grid is selected by id before
        // updateCustomHeader reads the selection.
        tabHeader.addTab(toggleSwipe);
        tabHeader.addTab(toggleGrid);
        tabHeader.addTab(toggleResults);
        tabHeader.select(toggleGrid.getId());

        tabHeader.setVisibility(BelsatroSettings.preferences().loadBoolean(TAB_LAYOUT_HIDDEN, Boolean.FALSE) ? GONE : VISIBLE);

        updateCustomHeader();
    }

    private void updateCustomHeader() {
        // Swipe, or no selection matching any toggle, hides the custom header container.
        if (tabHeader.getSelectedId() == toggleGrid.getId() || tabHeader.getSelectedId() == toggleResults.getId()) {
            customHeaderLayout.setVisibility(VISIBLE);
        } else {
            customHeaderLayout.setVisibility(GONE);
        }
    }

    public boolean isGridSelected() {
        // Grid counts as selected only while its toggle is visible.
        return toggleGrid.getVisibility() == VISIBLE && tabHeader.getSelectedId() == toggleGrid.getId();
    }

    public boolean isResultsSelected() {
        // With the grid toggle gone this is true whatever the tab selection, so it can be true
        // together with isSwipeSelected.
        return toggleGrid.getVisibility() == GONE || tabHeader.getSelectedId() == toggleResults.getId();
    }

    public boolean isShowingParticipants() {
        return isGridSelected() || isResultsSelected();
    }

    public boolean isSwipeSelected() {
        return tabHeader.getSelectedId() == toggleSwipe.getId();
    }

    public void setCustomHeader(View customHeader) {
        // Any earlier custom header is removed first, so passing null clears it; the container's
        // visibility still follows the selected tab.
        customHeaderLayout.removeAllViews();
        if (customHeader != null) {
            customHeaderLayout.addView(customHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        updateCustomHeader();
    }

    public void setTabColors(int selectColor, int deselectColor) {
        tabHeader.setSelectedColor(selectColor);
        tabHeader.setDeselectedColor(deselectColor);
    }

    public void setTabHeaderSelectionListener(ContestTabHeader.SelectionListener selectionListener) {
        tabHeader.setSelectionListener(selectionListener);
    }

    public void showGrid(boolean show) {
        toggleGrid.setVisibility(show ? VISIBLE : GONE);
        checkTabBarVisibility();
    }

    public void showResults(boolean show) {
        toggleResults.setVisibility(show ? VISIBLE : GONE);
        checkTabBarVisibility();
    }

    public void showSwipe(boolean show) {
        toggleSwipe.setVisibility(show ? VISIBLE : GONE);
        checkTabBarVisibility();
    }

    public void toggleGrid() {
        // Simulates a tap on the grid toggle; unlike the other two toggle methods it does not
        // force the toggle visible afterwards.
        toggleGrid.performClick();
    }

    public void toggleResults() {
        toggleResults.performClick();
        // The results toggle is made visible after the click, which also recomputes the tab bar's
        // visibility.
        showResults(true);
    }

    public void toggleSwipe() {
        toggleSwipe.performClick();
        showSwipe(true);
    }


    /**
     * Only recomputes the custom header's visibility from the current selection; nothing in this
     * class runs it when the selection changes, so owners call it afterwards.
     */
    public void update() {
        updateCustomHeader();
    }
}
