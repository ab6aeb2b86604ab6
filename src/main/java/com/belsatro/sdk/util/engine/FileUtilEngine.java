/*
 * Copies content behind a Uri into app-private files and handles small file chores. Content is
 * streamed in chunks either into a uniquely named temp_ file in the image directory
 * (getLocalImagePath through loadImage) or into a cache-dir file named after the provider's
 * display name (getFileAndNameFromUri). Both copy paths close their streams through close, which
 * tolerates nulls and failures.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class FileUtilEngine {
    private static final String TAG = "FileUtilEngine";

    /**
     * Copies the uri's content into a new uniquely named temp_ file in the image directory and
     * returns its path. Null is returned if opening, reading or writing fails.
     */
    private String loadImage(Uri uri) {
        FileOutputStream output = null;
        File cache = null;
        InputStream input = null;

        try {
            long time = System.currentTimeMillis();

            input = BelsatroSettings.getContext().getContentResolver().openInputStream(uri);
            // The random UUID makes each call write a fresh file, so earlier copies are never
            // overwritten.
            cache = new File(BelsatroImageService.getInstance().getImageDirectory(), "temp_" + UUID.randomUUID().toString());
            output = new FileOutputStream(cache);
            byte[] buffer = new byte[1024];
            int len;

            // If the resolver returns no stream, the empty file just created is still returned.
            if (input != null) {
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
            }

            long loadTime =  System.currentTimeMillis() - time;
            QLog.d(TAG, "[%s]File handled in %sms", uri.getPath(), loadTime);

            output.flush();
        } catch (Exception e) {
            QLog.d(e, TAG, "Problem getting image");
            cache = null;
        } finally {
            // Runs on success and failure alike; a null input or output is harmless because close
            // swallows the exception.
            BelsatroUtil.file().close(input, output);
        }

        return cache != null? cache.getAbsolutePath() : null;
    }

    /**
     * Each closeable is closed in turn; any Throwable, including the NullPointerException a null
     * entry raises, is ignored so the rest still get closed.
     */
    public void close(Closeable... closeables) {
        for(Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @MainThread
    public void getContextFilesDirPath(@NonNull BelsatroResultListener<String> listener) {
        // The files dir is read on a worker and the path handed back on the UI thread, so the
        // listener may touch views.
        BelsatroWorkService.execute(() -> {
            final String path = BelsatroSettings.getContext().getFilesDir().getPath();
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(path));
        });
    }

    @WorkerThread
    public Pair<String, File> getFileAndNameFromUri(Context context, Uri uri) {
        final String[] fileProjection = {OpenableColumns.DISPLAY_NAME};
        String displayName = null;
        File file = null;

        // Only the display name column is asked for; a null cursor or one with no row skips the
        // copy and yields a pair of nulls.
        Cursor cursor = context.getContentResolver().query(uri, fileProjection,
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex =
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            displayName =
                    cursor.getString(nameIndex);
            // The cursor is closed before copying since only the name is needed from it.
            cursor.close();

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // Only the last path segment is used so the name cannot point outside the cache dir
                file = new File(context.getCacheDir(), new File(displayName).getName());
                outputStream = new FileOutputStream(file);

                // With no stream an empty file is still created under the name and returned.
                if (inputStream != null) {
                    int read = 0;
                    byte[] buffers = new byte[4096];
                    while ((read = inputStream.read(buffers)) != -1) {
                        outputStream.write(buffers, 0, read);
                    }


                    outputStream.flush();
                    // Closed here and again in finally; the second close is harmless because close
                    // ignores its errors.
                    outputStream.close();
                    inputStream.close();

                }
            } catch (IOException ignored) {
                // A file that was not copied whole is not handed on.
                return null;
            } finally {
                close(inputStream, outputStream);
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return new Pair<>(displayName, file);
    }

    @WorkerThread
    public String getLocalImagePath(Uri path) {
        if (path == null) {
            return null;
        }

        String imagePath = path.getPath();
        if (imagePath == null) {
            return null;
        }

        File file = new File(imagePath);
        // A path that can be read as a plain file is used as is; anything else, such as a content
        // Uri, is copied through loadImage.
        if (!file.canRead()) {
            return loadImage(path);
        } else {
            QLog.d(TAG, "file[%s] already ready", imagePath);
            return file.getAbsolutePath();
        }
    }

    /**
     * Walks the tree depth-first, logging each child before its directory; sizes are bytes divided
     * by 1000 with integer division, so 2500 bytes logs 2kb.
     */
    public void listFileSizes(File file) {
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for(File subFile : files) {
                    listFileSizes(subFile);
                }
            }
        }

        QLog.d(TAG, "[%s]size: %skb", file.getAbsolutePath(), file.length() / 1000);
    }
}
