/*
 * Builds share navigation entries and Android share intents from the app's share settings. Each
 * public call asks BelsatroSDK for the app data; the callback checks the settings and answers the
 * listener on the UI thread, with null whenever data, settings or a required value is missing.
 * getShareImageFile names a fixed file in the files dir, and getShareIntent exposes a passed file
 * through a FileProvider.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.File;

public class ShareUtilEngine {
    private static final String TAG = "ShareUtilEngine";

    private void internalGetShare(String shareType, String key, String title, String description, String bgUrl, BelsatroResultListener<BelsatroNavigationData> listener) {
        // The callback is attached with onData and loading starts with load(); the listener hears
        // nothing until the data arrives.
        BelsatroSDK.getBelsatroAppData()
                .onData((BelsatroAppData appData) -> {
                    // Empty type or key, no share settings or an empty web url each end with a
                    // null result.
                    if (appData == null || TextUtils.isEmpty(shareType) || TextUtils.isEmpty(key)) {
                        BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                        return;
                    }

                    BelsatroShareSettings shareSettings = appData.getShareSettings();
                    if (shareSettings == null) {
                        BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                        return;
                    }

                    String lnk = shareSettings.getWebUrl();
                    if (TextUtils.isEmpty(lnk)) {
                        BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                        return;
                    }

                    BelsatroNavigationData data = new BelsatroNavigationData();
                    data.setTitle(shareSettings.getShareButtonText());
                    data.setIcon(shareSettings.getIcon());
                    // The entry's title and icon come from the share settings, and its internal
                    // link carries the configured web url as the url query value.
                    data.setInternalUrl("belsatro://share/?url=" + lnk);

                    BelsatroWorkService.runOnUiThread(() -> listener.onResult(data));

                }).load();
    }

    @MainThread
    public void getShare(BelsatroContestData data, BelsatroResultListener<BelsatroNavigationData> listener) {
        String shareType = "contest";
        // data must not be null, and its image chooser is read without a check, so it must exist
        // as well.
        String key = data.getKey();
        String name = data.getTitle();
        String desc = data.getText();
        String bgUrl = data.getImageChooser().url;
        internalGetShare(shareType, key, name, desc, bgUrl, listener);
    }

    public File getShareImageFile() {
        File shareDir = new File(BelsatroSettings.getContext().getFilesDir(), "external_files");
        // mkdir returns false when the folder already exists, so the log appears only on first
        // creation.
        if (shareDir.mkdir()) {
            QLog.d(TAG, "share folder created");
        }
        // Every call returns the same path, so a newly written share image replaces the previous
        // one.
        return new File(shareDir.getPath(), "share_temp.jpg");
    }

    @MainThread
    public void getShareIntent(Context context, String shareMessage, File imageFile, BelsatroResultListener<Intent> listener) {
        BelsatroSDK.getBelsatroAppData()
                .onData(((BelsatroAppData data) -> {
                    BelsatroShareSettings shareSettings = data != null ? data.getShareSettings() : null;
                    if (shareSettings == null) {
                        BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                        return;
                    }

                    // The authority must match a FileProvider declared by the app, and the file
                    // must sit in one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    final String authority = BelsatroSettings.getContext().getPackageName() + ".share";
                    Uri imageUri = null;
                    if (imageFile != null) {
                        imageUri = FileProvider.getUriForFile(context, authority, imageFile);
                    }

                    Intent shareIntent = new ShareCompat.IntentBuilder(context)
                            .setStream(imageUri)
                            .setType("text/html")
                            .setText(shareMessage)
                            .getIntent()
                            .setAction(Intent.ACTION_SEND)
                            .setDataAndType(imageUri, imageUri != null ? "image/*" : "text/html")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    BelsatroWorkService.runOnUiThread(() -> {
                        if (listener != null) {
                            listener.onResult(shareIntent);
                        }
                    });
                }))
                .load();
    }

    @MainThread
    public void getShare(BelsatroArticleData data, BelsatroResultListener<BelsatroNavigationData> listener) {
        String shareType = "article";
        String key = data.getKey();
        String title = data.getTitle();
        String description = data.getDescription();
        String bgUrl = data.getImageChooser().url;
        internalGetShare(shareType, key, title, description, bgUrl, listener);
    }

    @MainThread
    public void getShare(BelsatroParticipantData data, BelsatroResultListener<BelsatroNavigationData> listener) {
        String shareType = "participant";
        String key = data.getKey();
        String name = data.getTitle();
        String bgUrl = data.getImageChooser().url;
        internalGetShare(shareType, key, name, null, bgUrl, listener);
    }
}
