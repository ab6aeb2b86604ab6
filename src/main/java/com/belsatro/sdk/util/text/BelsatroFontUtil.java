package com.belsatro.sdk.util.text;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.font.FetchFontFile;
import com.belsatro.sdk.util.CTextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Applies server fonts by key. A font file is fetched once with FetchFontFile and kept in the
 * app's files; its Typeface is cached for the rest of the run. Use on the UI thread.
 */
public final class BelsatroFontUtil {

    private static final String TAG = "BelsatroFontUtil";

    private static BelsatroFontUtil instance;

    private final HashMap<String, Typeface> typefaces = new HashMap<>();
    /**
     * The last font key asked for each view, so a slow download never replaces a font that was
     * set later.
     */
    private final WeakHashMap<TextView, String> requestedKeys = new WeakHashMap<>();
    /**
     * Keys whose file is being written, so it is not read half done.
     */
    private final HashSet<String> fetchingKeys = new HashSet<>();

    public static BelsatroFontUtil getInstance() {
        if (instance == null) {
            instance = new BelsatroFontUtil();
        }
        return instance;
    }

    /**
     * An empty key leaves the view's font as it is.
     */
    public void setFont(TextView textView, String fontKey) {
        if (textView == null || CTextUtils.isEmpty(fontKey)) {
            return;
        }
        requestedKeys.put(textView, fontKey);

        Typeface typeface = getTypeface(fontKey);
        if (typeface != null) {
            textView.setTypeface(typeface);
            return;
        }

        File fontFile = getFontFile(fontKey);
        if (!fetchingKeys.add(fontKey)) {
            // The running download applies the font to this view when it completes.
            return;
        }
        new FetchFontFile(fontKey, fontFile).setOnAfterRequestListener(success -> {
            fetchingKeys.remove(fontKey);
            Typeface fetched = success ? getTypeface(fontKey) : null;
            if (fetched == null) {
                // A failed or unreadable download is not kept, so the next use fetches again.
                fontFile.delete();
                return;
            }
            for (Map.Entry<TextView, String> entry : requestedKeys.entrySet()) {
                if (entry.getKey() != null && fontKey.equals(entry.getValue())) {
                    entry.getKey().setTypeface(fetched);
                }
            }
        }).runRequest();
    }

    /**
     * Sets the font on root and on every TextView inside it.
     */
    public void setGroupFont(View root, String fontKey) {
        if (root instanceof TextView) {
            setFont((TextView) root, fontKey);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setGroupFont(group.getChildAt(i), fontKey);
            }
        }
    }

    /**
     * The cached Typeface, else one read from the stored file; null when there is no readable
     * file yet.
     */
    private Typeface getTypeface(String fontKey) {
        Typeface typeface = typefaces.get(fontKey);
        if (typeface != null || fetchingKeys.contains(fontKey)) {
            return typeface;
        }
        File fontFile = getFontFile(fontKey);
        if (!fontFile.isFile() || fontFile.length() == 0) {
            return null;
        }
        try {
            typeface = Typeface.createFromFile(fontFile);
        } catch (RuntimeException e) {
            QLog.w(e, TAG, "Unable to read font[%s]", fontKey);
            fontFile.delete();
            return null;
        }
        typefaces.put(fontKey, typeface);
        return typeface;
    }

    private File getFontFile(String fontKey) {
        File dir = new File(BelsatroSettings.getContext().getFilesDir(), "fonts");
        dir.mkdirs();
        return new File(dir, fontKey);
    }
}
