package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads links. Internal links look like "belsatro://type/key?name=value". Web links to a host in
 * the web intercepts (the app's own web site) are read as the internal link with the same path,
 * e.g. "https://site/article/KEY" as "belsatro://article/KEY".
 */
public class LinkEngine {

    private static final String TAG = "C-LinkEngine";
    private static final String SCHEME = "belsatro";

    private static final Set<String> webIntercepts = new CopyOnWriteArraySet<>();

    private final String url;

    public LinkEngine(@Nullable String url) {
        this.url = url;
    }

    /**
     * @return a click that opens the link, or null when there is no link
     */
    @Nullable
    public OnBelsatroContentClick clickFromUrl() {
        if (CTextUtils.isEmpty(url)) return null;
        String internalUrl = getInternalUrl();
        if (internalUrl != null) {
            return OnBelsatroContentClick.internalUrl(internalUrl);
        }
        return new OnBelsatroContentClick().setTarget("web").setWebUrl(url);
    }

    /**
     * @return the type of an internal link, e.g. "article"; null for other links
     */
    @Nullable
    public String getType() {
        String internalUrl = getInternalUrl();
        return internalUrl != null ? Uri.parse(internalUrl).getHost() : null;
    }

    /**
     * Puts the link's key (the first path part) and its "url" query value into the bundle.
     */
    public void updateDataFromUrl(Bundle bundle) {
        String internalUrl = getInternalUrl();
        if (internalUrl == null) return;
        Uri uri = Uri.parse(internalUrl);
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            bundle.putString("intent_belsatro_key", segments.get(0));
        }
        String shareUrl = uri.getQueryParameter("url");
        if (shareUrl != null) {
            bundle.putString("intent_share_url", shareUrl);
        }
    }

    public boolean isMP4(@Nullable String url) {
        if (CTextUtils.isEmpty(url)) return false;
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".mp4");
    }

    public boolean isValidUrl(@Nullable String url) {
        return !CTextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * @return true when the internal link names no type, or the type "undefined"
     */
    public boolean isNavigationUndefined(@Nullable String internalUrl) {
        String type = new LinkEngine(internalUrl).getType();
        return CTextUtils.isEmpty(type) || "undefined".equals(type);
    }

    /**
     * Takes the host of the app's share web address as a web intercept.
     */
    public void loadWebIntercepts(Context context) {
        BelsatroSDK.getBelsatroAppData()
                .onData((BelsatroAppData appData) -> {
                    BelsatroShareSettings shareSettings = appData != null ? appData.getShareSettings() : null;
                    String webUrl = shareSettings != null ? shareSettings.getWebUrl() : null;
                    String host = webUrl != null ? Uri.parse(webUrl).getHost() : null;
                    if (!CTextUtils.isEmpty(host)) {
                        webIntercepts.add(host);
                        QLog.d(TAG, "web intercept: %s", host);
                    }
                }).load();
    }

    /**
     * @return the link as an internal link, or null when it is not one and not intercepted
     */
    @Nullable
    private String getInternalUrl() {
        if (CTextUtils.isEmpty(url)) return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (SCHEME.equals(scheme)) {
            return url;
        }
        if (("http".equals(scheme) || "https".equals(scheme)) && webIntercepts.contains(uri.getHost())) {
            String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
            String query = uri.getEncodedQuery();
            return SCHEME + ":/" + (path.startsWith("/") ? path : "/" + path) + (query != null ? "?" + query : "");
        }
        return null;
    }
}
