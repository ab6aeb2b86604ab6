/*
 * A RecyclerView adapter: onCreateHolder inflates the SDK's marker row once per holder, and
 * onBindRowHolder fills it from one marker and wires its tap. Because holders are reused, every
 * bind sets both the visibility and the content of the optional parts.
 */
package mapadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Rows of the map's marker list: image, title and description. A tap on a row gives its marker to
 * itemClickListener.
 */
public class MapMarkerAdapter extends AdvancedAbstractAdapter<BelsatroMapMarkerData, MapMarkerAdapter.MarkerViewHolder> {

    /**
     * Set by the owner of the list; while it is null, taps do nothing. It is read at tap time, so
     * setting it after binding still works.
     */
    public BelsatroResultListener<BelsatroMapMarkerData> itemClickListener;

    @Override
    public MarkerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the RecyclerView itself.
        return new MarkerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_map_marker_row, parent, false));
    }

    @Override
    public void onBindRowHolder(MarkerViewHolder holder, int position, BelsatroMapMarkerData marker) {
        holder.titleText.setText(marker.getTitle());
        // VISIBLE is set again on the else path because a recycled holder may still have GONE from
        // an earlier marker without a description.
        if (CTextUtils.isEmpty(marker.getDescription())) {
            holder.descriptionText.setVisibility(View.GONE);
        } else {
            holder.descriptionText.setText(marker.getDescription());
            holder.descriptionText.setVisibility(View.VISIBLE);
        }
        // Same reset rule for the image: a row reused from a marker with an image must hide it for
        // one without.
        if (marker.getImage() == null) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            BelsatroUtil.image().getImageChooser(marker.getImage()).to(holder.image);
        }
        // The listener is replaced on each bind so that it captures the marker now shown, not the
        // one the holder first showed.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onResult(marker);
            }
        });
    }

    /**
     * Looks up the three views once per inflated row, so binding does no findViewById calls.
     */
    public static class MarkerViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView descriptionText;

        public MarkerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.map_marker_row_image);
            titleText = itemView.findViewById(R.id.map_marker_row_title);
            descriptionText = itemView.findViewById(R.id.map_marker_row_description);
        }
    }
}
