package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * An article: a list of fields, and a shorter list shown as its thumbnail in feeds.
 */
public class BelsatroArticleData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    private String title;
    private String description;
    private BelsatroImageData image;
    private BelsatroNavigationData navigation;
    private BelsatroStyle style;
    private BelsatroStyle thumbnailStyle;
    private RealmList<ArticleFieldData> content = new RealmList<>();
    private RealmList<ArticleFieldData> thumbnail = new RealmList<>();
    private Date internalUpdateTime;

    public static BelsatroArticleData getArticle(Realm realm, String key) {
        return realm.where(BelsatroArticleData.class).equalTo("key", key).findFirst();
    }

    /**
     * Reads the article JSON, which has the model's own shape, and stamps it as fetched now.
     * JSON keys: key, title, description, image, navigation, style, thumbnail_style, content and
     * thumbnail [fields]; a field: id, type, text, style, fields, slide {duration, show_balls},
     * image, video {url, embed, image, ad_preroll, ad_midroll, ad_postroll, ad_pause,
     * custom_data}, navigation, contest, participant, follow {topic_key, follow_text,
     * unfollow_text, style}, input {type, required, max, hint, values}, web_data {embed, url},
     * ad, custom_data (object), scrollable.
     */
    public static BelsatroArticleData read(JsonReader reader) {
        BelsatroArticleData article = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroArticleData.class);
        if (article != null) {
            article.internalUpdateTime = new Date();
        }
        return article;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroStyle getThumbnailStyle() {
        return thumbnailStyle;
    }

    public RealmList<ArticleFieldData> getContent() {
        return content;
    }

    public RealmList<ArticleFieldData> getThumbnail() {
        return thumbnail;
    }

    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(image);
    }
}
