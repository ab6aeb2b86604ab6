package mapsupport;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Loads the bitmap of a point marker: its marker icon, or its image when it has no icon. The
 * result listener gets null when the image cannot be loaded.
 */
public class MarkerImageLoader {

    public final BelsatroMapMarkerData marker;
    public BelsatroResultListener<Bitmap> resultListener;

    public MarkerImageLoader(BelsatroMapMarkerData marker) {
        this.marker = marker;
    }

    public void load() {
        // The image service loads into a view; this one only carries the load.
        BelsatroUtil.image()
                .getImageChooser(marker.getMarkerIcon() != null ? marker.getMarkerIcon() : marker.getImage())
                .sampleSize(BelsatroUtil.view().dpToPx(48.0f))
                .setImageServiceListener((url, bitmap, sampleSize) -> {
                    if (resultListener != null) {
                        resultListener.onResult(bitmap);
                    }
                })
                .to(new ImageView(BelsatroSettings.getContext()));
    }
}
