/*
 * Sets grid spacing around RecyclerView items: each item gets left and top padding converted from
 * dp, the last item of a row also gets right padding, and items in the trailing partial row also
 * get bottom padding. Positions and the item count are first shifted down by itemOffset.
 */
package com.belsatro.sdk.util.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
    private final float paddingDp;
    private final int columnCount;
    private final int itemOffset;

    /**
     *
     * @param paddingDp padding
     * @param columnCount column count
     * @param itemOffset offset subtracted from the item positions and the item count
     */
    public PaddingItemDecoration(float paddingDp, int columnCount, int itemOffset) {
        this.paddingDp = paddingDp;
        this.columnCount = columnCount;
        this.itemOffset = itemOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // With itemOffset 1, adapter position 4 becomes grid position 3.
        int position = parent.getChildAdapterPosition(view) - itemOffset;
        int itemCount = 0;

        // Without a layout manager itemCount stays 0, so the bottom check below reduces to
        // position >= 0.
        if (manager != null) {
            itemCount = manager.getItemCount() - itemOffset;
        }

        // columnCount must not be 0, since both checks below take a remainder by it.
        outRect.left = BelsatroUtil.view().dpToPx(paddingDp);
        outRect.top = BelsatroUtil.view().dpToPx(paddingDp);

        // Last item on row
        if (position % columnCount == columnCount - 1) {
            // With 3 columns, position 5 gives 5 % 3 = 2, the last column, so it lands here.
            outRect.right = BelsatroUtil.view().dpToPx(paddingDp);
        } else {
            outRect.right = 0;
        }

        // Items in the trailing incomplete row
        if (position >= itemCount - (itemCount % columnCount)) {
            // With 10 items and 3 columns the bound is 10 - 10 % 3 = 9, so only position 9 lands
            // here; with 9 items the bound is 9 and no position reaches it.
            outRect.bottom = BelsatroUtil.view().dpToPx(paddingDp);
        } else {
            outRect.bottom = 0;
        }
    }
}
