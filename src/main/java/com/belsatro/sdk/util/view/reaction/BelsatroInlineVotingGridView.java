package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * Inline voting with the participants in a grid instead of a single row.
 */
public class BelsatroInlineVotingGridView extends BelsatroInlineVotingView {

    private static final int COLUMN_COUNT = 3;

    public BelsatroInlineVotingGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGrid();
    }

    public BelsatroInlineVotingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGrid();
    }

    public BelsatroInlineVotingGridView(Context context) {
        super(context);
        initGrid();
    }

    /**
     * Puts a grid in the place of the row layout. The row is emptied first so the loading spinner
     * can move into the grid.
     */
    private void initGrid() {
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(COLUMN_COUNT);
        grid.setId(participantLayout.getId());

        participantLayout.removeAllViews();
        ViewGroup parent = (ViewGroup) participantLayout.getParent();
        int index = parent.indexOfChild(participantLayout);
        parent.removeView(participantLayout);
        parent.addView(grid, index, participantLayout.getLayoutParams());
        participantLayout = grid;
    }
}
