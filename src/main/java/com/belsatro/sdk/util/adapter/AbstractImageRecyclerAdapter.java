/*
 * A grid adapter whose subclasses supply the image binding and click handling. Each row is keyed
 * by its image key, and selection is stored as the hash of that key. onBindRowHolder puts the key
 * in the holder, restores the check box state, wires the click and delete handlers, and then hands
 * off to bindImageView. The holder sends each user check box change to a MultiSelectListener,
 * which is this adapter by default, and undoes any change that is refused. A binding flag keeps
 * changes made by the code from counting as user picks.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Grid of images: rows can be clicked, selected with a check box when several may be chosen, and
 * deleted in edit mode.
 */
public abstract class AbstractImageRecyclerAdapter extends AdvancedAbstractAdapter<BelsatroImageData, AbstractImageRecyclerAdapter.ImageViewHolder> {

    /**
     * Protected so subclasses can read it while binding; setEdit only changes the field and does
     * not rebind rows that are already shown.
     */
    protected boolean edit = false;
    /**
     * Decides whether each bound row shows its check box; a change takes effect only when rows are
     * next bound, because the setter does not notify.
     */
    protected boolean isSelectMultipleAllowed = false;
    @Nullable
    private BelsatroResultListener<String> onImageDeleteListener;

    public AbstractImageRecyclerAdapter(@Nullable Activity activity) {
        super(activity);
        // Three columns by default; the base class's getGridLayoutManager uses this count for
        // spans.
        setColumnCount(3);
    }

    public abstract void bindImageView(int position, @NonNull ImageViewHolder holder, @Nullable BelsatroImageData image);

    public abstract void onItemClick(ImageViewHolder holder, BelsatroImageData image);

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setSelectMultipleAllowed(boolean selectMultipleAllowed) {
        this.isSelectMultipleAllowed = selectMultipleAllowed;
    }

    /**
     * Told the image key of a deleted row.
     */
    public void setOnImageDeleteListener(@Nullable BelsatroResultListener<String> onImageDeleteListener) {
        this.onImageDeleteListener = onImageDeleteListener;
    }

    @Override
    protected String getItemKey(BelsatroImageData image) {
        // Because rows are keyed by image key, calling add(item) again with the same key replaces
        // that row.
        return image.getImageKey();
    }

    @Override
    public ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The holder gets this adapter and no separate listener, so its check box changes go to
        // the adapter's onItemSelected.
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_row, parent, false), this, null);
    }

    @Override
    public void onBindRowHolder(ImageViewHolder holder, int position, BelsatroImageData image) {
        // A null image leaves imageID null, so the check box ignores taps and a delete click
        // passes null to the listener.
        holder.imageID = image != null ? image.getImageKey() : null;
        // bindSelection sets visibility and checked state with the binding flag on, so restoring
        // the state of a recycled row is not taken as a user pick.
        holder.bindSelection(isSelectMultipleAllowed, holder.imageID != null && isSelected(holder.imageID));
        holder.imageButton.setOnClickListener(v -> onItemClick(holder, image));
        // Reads holder.imageID at click time, not at bind time, so a recycled holder reports the
        // key it currently shows.
        holder.deleteLayout.setOnClickListener(v -> {
            if (onImageDeleteListener != null) {
                onImageDeleteListener.onResult(holder.imageID);
            }
        });
        // Subclass binding runs last, after the shared state and listeners are set, so it can
        // override them.
        bindImageView(position, holder, image);
    }

    /**
     * Row of one image.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public String imageID;
        public String participantKey;
        public final View deleteLayout;
        public final View imageButton;
        public final TextView imageText;
        public final ImageView image;
        public final CheckBox multiSelectCheckBox;
        public final Animation enterAnimation;

        /**
         * True while the code itself changes the check box, telling the change listener to ignore
         * the event.
         */
        private boolean binding = false;

        /**
         * Check box changes go to the listener, or to the adapter when there is none.
         */
        public ImageViewHolder(View itemView, AdvancedAbstractAdapter adapter, @Nullable MultiSelectListener multiSelectListener) {
            super(itemView);
            image = itemView.findViewById(R.id.image_grid_row_image);
            imageButton = itemView.findViewById(R.id.image_grid_row_button);
            imageText = itemView.findViewById(R.id.image_grid_row_text);
            multiSelectCheckBox = itemView.findViewById(R.id.image_grid_row_check_box);
            deleteLayout = itemView.findViewById(R.id.image_grid_row_delete_layout);
            enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.fade_in);

            final MultiSelectListener listener = multiSelectListener != null ? multiSelectListener : adapter;
            multiSelectCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
                // Skips changes made during binding or reverting, and rows that have no image key.
                if (binding || imageID == null) {
                    return;
                }
                // The key becomes the same hash id the adapter uses; for example, key "a" gives id
                // 97. A false answer, such as the adapter refusing a fourth new pick when the max
                // count is 3, undoes the check.
                if (!listener.onItemSelected(isChecked, adapter.getItemIdForStringId(imageID))) {
                    // Refused, e.g. over the max count
                    binding = true;
                    // The revert runs with binding set, so this listener does not take it as a new
                    // selection.
                    button.setChecked(!isChecked);
                    binding = false;
                }
            });
        }

        /**
         * Wraps both calls in the binding flag, so the checked-change listener ignores them.
         */
        void bindSelection(boolean visible, boolean checked) {
            binding = true;
            multiSelectCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
            multiSelectCheckBox.setChecked(checked);
            binding = false;
        }
    }
}
