/*
 * Adapter for the image grid, with small header rows for the camera at index 0, the gallery at
 * index 1 and, when allowEmpty is set, a no-image choice at index 2. Tapping an image toggles its
 * checkbox in multi-select mode. In single-select mode the tap reports the image's key through a
 * weakly held pick listener. Selection changes accepted by the superclass are passed on to each
 * weakly held multi-select listener.
 */
package com.belsatro.sdk.activity.content.image.upload;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ImageGridAdapter extends AbstractImageRecyclerAdapter {

    public final View cameraRow, galleryRow;
    /**
     * Held weakly, so the owner has to keep the listener alive. The fragment does this by storing
     * it in a final field.
     */
    public WeakReference<PickImageListener> pickListener;
    /**
     * References that have been cleared are skipped when changes are passed on.
     */
    public final ArrayList<WeakReference<MultiSelectListener>> multiSelectListeners = new ArrayList<>();

    public ImageGridAdapter(FragmentActivity context, boolean allowEmpty, int imageRequestId) {
        super(context);

        // Adds a camera row header which opens the camera
        LayoutInflater cameraInflater = LayoutInflater.from(context);
        cameraRow = cameraInflater.inflate(R.layout.camera_add_row, null, false);
        // Default handler. The owner may replace it through the public cameraRow and galleryRow
        // fields, as BelsatroSelectImageFragment does.
        cameraRow.setOnClickListener(new OnBelsatroContentClick()
                .setImageRequestID(imageRequestId)
                .setCameraOnly(true));
        addSmallHeader(0, cameraRow);

        // Adds a gallery row header which opens the gallery
        LayoutInflater galleryInflater = LayoutInflater.from(context);
        galleryRow = galleryInflater.inflate(R.layout.gallery_add_row, null, false);
        galleryRow.setOnClickListener(new OnBelsatroContentClick()
                .setImageRequestID(imageRequestId)
                .setGalleryOnly(true));
        addSmallHeader(1, galleryRow);

        // Adds an empty row header which picks no image, when allowed
        if (allowEmpty) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View addRow = inflater.inflate(R.layout.empty_add_row, null, false);
            View.OnClickListener addListener = v -> {
                if (pickListener != null) {
                    PickImageListener listener = pickListener.get();
                    if (listener != null) {
                        // A null key means the user chose no image.
                        listener.onImagePicked(null);
                    }
                }
            };
            View button = addRow.findViewById(R.id.add_row_button);
            button.setOnClickListener(addListener);
            addSmallHeader(2, addRow);
        }
    }

    @Override
    public final void bindImageView(int position, @NonNull ImageViewHolder holder, @Nullable BelsatroImageData image) {
        // A null image leaves the holder as it is.
        if (image == null) {
            return;
        }

        holder.imageID = image.getImageKey();
        // The delete controls are shown only while edit is set, which the fragment sets from
        // allowDelete.
        if (edit) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
        } else {
            holder.deleteLayout.setVisibility(View.GONE);
        }

        // Loads the small-size sample of the image into the holder, with the holder's enter
        // animation.
        image.getImageChooser()
                .sampleSize(BelsatroValues.IMAGE_SIZE_SMALL)
                .setEnterAnimation(holder.enterAnimation)
                .to(holder.image);
    }

    @Override
    public final void onItemClick(ImageViewHolder holder, BelsatroImageData image) {
        // Images that are null or no longer valid ignore taps.
        if (image != null && image.isValid()) {
            if (isSelectMultipleAllowed) {
                holder.multiSelectCheckBox.setChecked(!holder.multiSelectCheckBox.isChecked());
            } else if (pickListener != null) {
                PickImageListener listener = pickListener.get();
                if (listener != null) {
                    listener.onImagePicked(image.getImageKey());
                }
            }
        }
    }

    public void setPickImageListener(PickImageListener listener) {
        pickListener = new WeakReference<>(listener);
    }

    @Override
    public final boolean onItemSelected(boolean selected, long viewID) {
        // Listeners are told about the change only when the superclass accepts it, for example not
        // when it refuses a selection.
        boolean success = super.onItemSelected(selected, viewID);
        if (success) {
            for (WeakReference<MultiSelectListener> listenerWeakReference : multiSelectListeners) {
                MultiSelectListener listener = listenerWeakReference.get();
                if (listener != null) {
                    listener.onItemSelected(selected, viewID);
                }
            }
        }
        return success;
    }
}
