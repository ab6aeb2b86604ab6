/*
 * Compresses a bitmap into a file with the given format and quality, replacing what the file held
 * before. The try-with-resources closes the stream, and an IOException is only logged, so callers
 * get no failure signal.
 */
package com.belsatro.sdk.activity.contest.share;

import android.graphics.Bitmap;

import com.belsatro.sdk.service.log.QLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap to a file, replacing what the file held before.
 */
public final class ImageSaver {

    private static final String TAG = "ImageSaver";

    private ImageSaver() {
    }

    public static void saveImageToFile(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            QLog.e(e, TAG, "Problem saving image to [%s]", file);
        }
    }
}
