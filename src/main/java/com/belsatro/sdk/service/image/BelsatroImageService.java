package com.belsatro.sdk.service.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images from their URLs into image views: downloads on worker threads, shows the result on
 * the UI thread and keeps recent bitmaps in a small memory cache.
 */
public class BelsatroImageService {

    private static final String TAG = "ImageService";

    public static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private static BelsatroImageService instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * An eighth of the app memory, counted in kB.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public static synchronized BelsatroImageService getInstance() {
        if (instance == null) {
            instance = new BelsatroImageService();
        }
        return instance;
    }

    /**
     * Forgets the load bound to the view, so a pending result is not shown in it. The load is
     * bound under a tag key of its own, as the app's views hold other values in their plain tag.
     */
    public static void clearTag(ImageView imageView) {
        imageView.setTag(R.id.belsatro_image_service_tag, null);
    }

    private static String getCacheKey(ImageChooser chooser) {
        return chooser.url + "#" + chooser.getSampleSize();
    }

    public boolean hasImage(ImageChooser chooser) {
        return !CTextUtils.isEmpty(chooser.url) && memoryCache.get(getCacheKey(chooser)) != null;
    }

    /**
     * Shows the image of the chooser in the view. The view shows the default resource while the
     * image loads and when it cannot be loaded.
     */
    public void setImage(ImageChooser chooser, ImageView imageView) {
        final String url = chooser.url;
        final String cacheKey = getCacheKey(chooser);
        final ImageChooser.ImageServiceListener listener = chooser.getImageServiceListener();

        Bitmap cached = CTextUtils.isEmpty(url) ? null : memoryCache.get(cacheKey);
        if (cached != null) {
            imageView.setTag(R.id.belsatro_image_service_tag, cacheKey);
            imageView.setImageBitmap(cached);
            if (listener != null) {
                listener.onImageLoaded(url, cached, chooser.getSampleSize());
            }
            return;
        }

        if (chooser.getDefaultResource() != 0) {
            imageView.setImageResource(chooser.getDefaultResource());
        } else {
            imageView.setImageDrawable(null);
        }

        if (CTextUtils.isEmpty(url)) {
            clearTag(imageView);
            if (listener != null) {
                listener.onImageLoaded(url, null, chooser.getSampleSize());
            }
            return;
        }

        imageView.setTag(R.id.belsatro_image_service_tag, cacheKey);
        BelsatroWorkService.execute(() -> {
            final Bitmap bitmap = download(url, chooser.getSampleSize());
            if (bitmap != null) {
                memoryCache.put(cacheKey, bitmap);
            }
            BelsatroWorkService.runOnUiThread(() -> {
                // The view may have been given another image meanwhile.
                if (bitmap != null && cacheKey.equals(imageView.getTag(R.id.belsatro_image_service_tag))) {
                    imageView.setImageBitmap(bitmap);
                    if (chooser.getEnterAnimation() != null) {
                        imageView.startAnimation(chooser.getEnterAnimation());
                    }
                }
                if (listener != null) {
                    listener.onImageLoaded(url, bitmap, chooser.getSampleSize());
                }
            });
        });
    }

    /**
     * Runs on a worker thread. The bitmap is decoded down to about maxSize px; 0 keeps its size.
     */
    @Nullable
    private Bitmap download(String url, int maxSize) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            QLog.w(TAG, "Invalid image url %s", url);
            return null;
        }
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                QLog.w(TAG, "Image %s failed: %s", url, response.code());
                return null;
            }
            byte[] bytes = body.bytes();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = DEFAULT_BITMAP_CONFIG;
            if (maxSize > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSize);
                options.inJustDecodeBounds = false;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException e) {
            QLog.w(TAG, "Image %s failed: %s", url, e.getMessage());
            return null;
        }
    }

    /**
     * Largest power of two that keeps both sides at least maxSize.
     */
    private static int getSampleSize(int width, int height, int maxSize) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxSize && height / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Folder for temporary image files.
     */
    public File getImageDirectory() {
        File directory = new File(BelsatroSettings.getContext().getCacheDir(), "images");
        if (!directory.exists() && !directory.mkdirs()) {
            QLog.w(TAG, "Cannot create %s", directory);
        }
        return directory;
    }

    /**
     * Draws the drawable, tinted with the colour, into a bitmap of its own size.
     */
    public Bitmap getBitmapFromDrawable(@DrawableRes int drawableRes, @ColorRes int tintRes) {
        Drawable drawable = ContextCompat.getDrawable(BelsatroSettings.getContext(), drawableRes).mutate();
        drawable.setTint(BelsatroSettings.getColor(tintRes));
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the image scaled so that its longer side is at most maxSize px (both sides when the
     * aspect ratio is not kept). Returns the written file, the input when it is already small
     * enough, or null when it cannot be read or written.
     */
    @Nullable
    public File scaleImageDown(File in, File out, int maxSize, boolean keepAspectRatio, Bitmap.CompressFormat format, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath());
        if (bitmap == null) {
            QLog.w(TAG, "Cannot read %s", in);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return in;
        }
        int newWidth = maxSize;
        int newHeight = maxSize;
        if (keepAspectRatio) {
            float scale = (float) maxSize / Math.max(width, height);
            newWidth = Math.max(Math.round(width * scale), 1);
            newHeight = Math.max(Math.round(height * scale), 1);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        try (OutputStream os = new FileOutputStream(out)) {
            scaled.compress(format, quality, os);
            return out;
        } catch (IOException e) {
            QLog.w(TAG, "Cannot write %s: %s", out, e.getMessage());
            return null;
        }
    }
}
