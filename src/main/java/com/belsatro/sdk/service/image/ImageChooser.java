package com.belsatro.sdk.service.image;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.util.CTextUtils;

/**
 * One image request: where the image comes from and how it is shown. {@link #to(ImageView)}
 * starts loading it into a view through {@link BelsatroImageService}.
 */
public class ImageChooser {

    /**
     * Told when the image is loaded; the bitmap is null when loading failed.
     */
    public interface ImageServiceListener {
        void onImageLoaded(String url, @Nullable Bitmap bitmap, int sampleSize);
    }

    @Nullable
    public String url;
    /**
     * Image key resolved to a URL when the image is shown.
     */
    @Nullable
    public String key;

    private int sampleSize = 0;
    @DrawableRes
    private int defaultResource = 0;
    private boolean useDefaultResource = true;
    private double imageRatio = 0;
    @Nullable
    private Animation enterAnimation;
    @Nullable
    private ImageServiceListener imageServiceListener;

    public static ImageChooser url(@Nullable String url) {
        ImageChooser chooser = new ImageChooser();
        chooser.url = url;
        return chooser;
    }

    public static ImageChooser key(@Nullable String imageKey) {
        ImageChooser chooser = new ImageChooser();
        chooser.key = imageKey;
        return chooser;
    }

    /**
     * Largest width/height in px the bitmap is decoded to; 0 keeps the full size.
     */
    public ImageChooser sampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
        return this;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public ImageChooser setDefaultResource(@DrawableRes int defaultResource) {
        this.defaultResource = defaultResource;
        return this;
    }

    /**
     * Whether the view shows the default resource while loading and after a failure.
     */
    public ImageChooser useDefaultResource(boolean useDefaultResource) {
        this.useDefaultResource = useDefaultResource;
        return this;
    }

    public int getDefaultResource() {
        return useDefaultResource ? defaultResource : 0;
    }

    public ImageChooser setEnterAnimation(@Nullable Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    @Nullable
    public Animation getEnterAnimation() {
        return enterAnimation;
    }

    public ImageChooser setImageServiceListener(@Nullable ImageServiceListener imageServiceListener) {
        this.imageServiceListener = imageServiceListener;
        return this;
    }

    @Nullable
    public ImageServiceListener getImageServiceListener() {
        return imageServiceListener;
    }

    /**
     * Width divided by height.
     */
    public ImageChooser setImageRatio(double imageRatio) {
        this.imageRatio = imageRatio;
        return this;
    }

    public double getImageRatio() {
        return imageRatio;
    }

    /**
     * True for animated (GIF) images.
     */
    public boolean isAnimation() {
        return url != null && url.toLowerCase().split("\\?")[0].endsWith(".gif");
    }

    /**
     * Loads the image into the view. An image given by key is looked up first.
     */
    public void to(ImageView imageView) {
        if (CTextUtils.isEmpty(url) && !CTextUtils.isEmpty(key)) {
            BelsatroSDK.getImage(key)
                    .onData(image -> BelsatroWorkService.runOnUiThread(() -> {
                        url = image != null ? image.getImageChooser().url : null;
                        BelsatroImageService.getInstance().setImage(this, imageView);
                    }))
                    .load();
            return;
        }
        BelsatroImageService.getInstance().setImage(this, imageView);
    }
}
