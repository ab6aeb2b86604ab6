/*
 * Lets rows be reordered by vertical drag. setupDragAndDrop builds an ItemTouchHelper whose
 * callback allows up and down drags for rows that isDragAllowed accepts and hands each move to
 * onItemMove. That method reorders the list from getAdapterItems and notifies the move. Selection
 * and clear-view events go on to overridable hooks. Long-press dragging is off, so a drag begins
 * only when startDrag is called, and that works only after setupDragAndDrop has run.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Adapter whose rows can be reordered by dragging; drags start from {@link #startDrag}.
 */
public abstract class AdvancedDragAndDropAdapter extends AdvancedAbstractAdapter<Object, RecyclerView.ViewHolder> {

    /**
     * Null until setupDragAndDrop runs, and startDrag does nothing while it is null.
     */
    @Nullable
    private ItemTouchHelper itemTouchHelper;

    public AdvancedDragAndDropAdapter(@Nullable Activity activity) {
        super(activity);
    }

    public void setupDragAndDrop(RecyclerView recyclerView) {
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // The swipe flags below are 0, so rows never swipe and the empty onSwiped is not
                // reached by a swipe.
                int dragFlags = isDragAllowed(viewHolder) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // Returning true tells ItemTouchHelper the move happened, so it keeps calling as
                // the dragged row passes each further row.
                onItemMove(source, target, source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Off so a long press starts nothing; drags come only through startDrag, for
                // example from a handle view.
                return false;
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                // The default handling runs first, then the subclass hook gets the same holder and
                // state.
                super.onSelectedChanged(viewHolder, actionState);
                AdvancedDragAndDropAdapter.this.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                AdvancedDragAndDropAdapter.this.clearView(recyclerView, viewHolder);
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Checking isDragAllowed here as well keeps a manual start in line with getMovementFlags,
        // which gives a refused row no drag flags.
        if (itemTouchHelper != null && isDragAllowed(viewHolder)) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    /**
     * Allows every row by default; override it to pin rows in place.
     */
    public boolean isDragAllowed(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    /**
     * Moves the source row to the target position.
     */
    public void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target, int fromPosition, int toPosition) {
        // Rotating the sublist shifts only the rows between the two positions, e.g. [A,B,C,D] from
        // 1 to 3 rotates [B,C,D] by -1 to [C,D,B], giving [A,C,D,B]; from 3 to 1 rotates it by 1
        // to [D,B,C], giving [A,D,B,C].
        if (fromPosition < toPosition) {
            Collections.rotate(getAdapterItems().subList(fromPosition, toPosition + 1), -1);
        } else {
            Collections.rotate(getAdapterItems().subList(toPosition, fromPosition + 1), 1);
        }
        // Reports a single moved row, so RecyclerView animates the move rather than rebinding the
        // list.
        notifyItemMoved(fromPosition, toPosition);
    }

    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
    }

    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }
}
