/*
 * Stores one video as a Realm object: a source given either as a URL or as embed text, a thumbnail
 * image, four optional ad slots and free-form custom JSON kept as a string. hasVideo is the check
 * to make before reading either source, and getCustomData turns the stored string back into a
 * JSONObject on demand.
 */
package com.belsatro.sdk.db.realm.model;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import com.google.gson.annotations.JsonAdapter;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video: a URL or embed code, its thumbnail image and the ads shown around it.
 */
public class BelsatroVideoData extends RealmObject {

    private String url;
    private String embed;
    private BelsatroImageData image;
    private AdData adPreroll;
    private AdData adMidroll;
    private AdData adPostroll;
    private AdData adPause;
    @JsonAdapter(BelsatroRealm.JsonTextAdapter.class)
    private String customData;

    /**
     * True only for a non-null video with a non-empty url or embed; for example, url "" with embed
     * null gives false, while an empty url with any embed text gives true.
     */
    public static boolean hasVideo(BelsatroVideoData video) {
        return video != null && (!TextUtils.isEmpty(video.url) || !TextUtils.isEmpty(video.embed));
    }

    public String getUrl() {
        return url;
    }

    public String getEmbed() {
        return embed;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public AdData getAdPreroll() {
        return adPreroll;
    }

    public AdData getAdMidroll() {
        return adMidroll;
    }

    public AdData getAdPostroll() {
        return adPostroll;
    }

    public AdData getAdPause() {
        return adPause;
    }

    public JSONObject getCustomData() {
        if (customData == null) {
            return null;
        }
        try {
            return new JSONObject(customData);
        } catch (JSONException e) {
            return null;
        }
    }
}
