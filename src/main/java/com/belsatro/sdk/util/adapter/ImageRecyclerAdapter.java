/*
 * Binds each image cell and decides what a click does. With a pick listener, the clicked image's
 * key goes to that listener. Without one, OnBelsatroContentClick opens the image from the cell's
 * view. The one-argument constructor gives the open mode.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.util.BelsatroValues;

/**
 * Default image grid: a click reports the image to the pick listener, or opens it when there is
 * none.
 */
public class ImageRecyclerAdapter extends AbstractImageRecyclerAdapter {

    @Nullable
    private final PickImageListener pickImageListener;

    public ImageRecyclerAdapter(@Nullable Activity activity) {
        this(activity, null);
    }

    public ImageRecyclerAdapter(@Nullable Activity activity, @Nullable PickImageListener pickImageListener) {
        super(activity);
        this.pickImageListener = pickImageListener;
    }

    @Override
    public void bindImageView(int position, @NonNull ImageViewHolder holder, @Nullable BelsatroImageData image) {
        // Visibility is set before the null check, so a recycled holder left with no image still
        // shows the right edit state.
        holder.deleteLayout.setVisibility(edit ? View.VISIBLE : View.GONE);
        holder.imageText.setVisibility(View.GONE);
        if (image == null) {
            return;
        }
        // Loads the small sample size into the cell, using the holder's enter animation.
        image.getImageChooser()
                .sampleSize(BelsatroValues.IMAGE_SIZE_SMALL)
                .setEnterAnimation(holder.enterAnimation)
                .to(holder.image);
    }

    @Override
    public void onItemClick(ImageViewHolder holder, BelsatroImageData image) {
        // A cell without an image ignores clicks.
        if (image == null) {
            return;
        }
        if (pickImageListener != null) {
            pickImageListener.onImagePicked(image.getImageKey());
        } else {
            new OnBelsatroContentClick().setData(image).onClick(holder.itemView);
        }
    }
}
