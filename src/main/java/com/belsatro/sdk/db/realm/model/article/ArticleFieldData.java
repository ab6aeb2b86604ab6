/*
 * Holds one field of an article as a Realm object. The type string names the kind, and most of the
 * other references are optional payloads that stay null unless the data for that kind carries
 * them. Fields nest through the fields list, so a stack of fields forms a tree of this same class.
 * getImageChooser hands the image to the shared image utility, and getCustomData turns the raw
 * custom string back into JSON.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.annotations.JsonAdapter;

import io.realm.RealmList;
import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field of an article: its type says how it is shown (text, image, video,
 * stack of fields, contest, survey input ...).
 */
public class ArticleFieldData extends RealmObject {

    private String id;
    private String type;
    private String text;
    private BelsatroStyle style;
    /**
     * Holds child fields of this same class, which makes the structure recursive. It starts empty,
     * so a field without children has an empty list, not null.
     */
    private RealmList<ArticleFieldData> fields = new RealmList<>();
    private SlidesData slide;
    private BelsatroImageData image;
    private BelsatroVideoData video;
    private BelsatroNavigationData navigation;
    private BelsatroContestData contest;
    private BelsatroParticipantData participant;
    private BelsatroFollowData follow;
    private BelsatroInputData input;
    private BelsatroWebContent webData;
    private AdData ad;
    @JsonAdapter(BelsatroRealm.JsonTextAdapter.class)
    private String customData;
    /**
     * This is a primitive, so a field parsed without this flag is not scrollable.
     */
    private boolean scrollable;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }

    public SlidesData getSlide() {
        return slide;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroContestData getContest() {
        return contest;
    }

    public BelsatroParticipantData getParticipant() {
        return participant;
    }

    public BelsatroFollowData getFollow() {
        return follow;
    }

    public BelsatroInputData getInput() {
        return input;
    }

    public BelsatroWebContent getWebData() {
        return webData;
    }

    public AdData getAd() {
        return ad;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public ImageChooser getImageChooser() {
        // Delegates to BelsatroUtil.image() with this field's image, which may be null; how a null
        // image is handled is decided there.
        return BelsatroUtil.image().getImageChooser(image);
    }

    /**
     * Parses the string again on each call; both malformed text and a missing value return null.
     */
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
