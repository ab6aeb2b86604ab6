package com.belsatro.sdk.db.realm.model.feed;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Date;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A feed: its first page of articles (shown as thumbnails) and the key of the next page.
 */
public class BelsatroFeedData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    private RealmList<BelsatroArticleData> articles = new RealmList<>();
    private String nextPageKey;
    private Date internalUpdateTime;

    public static BelsatroFeedData getFeedData(Realm realm, String key) {
        return realm.where(BelsatroFeedData.class).equalTo("key", key).findFirst();
    }

    /**
     * Reads the feed JSON and stores its articles, so each can also be opened by its key. Keys:
     * "key", "articles" (article objects, see BelsatroArticleData.read), "next_page_key"; others
     * are skipped.
     */
    public static BelsatroFeedData parseSingleFeed(Realm realm, JsonReader reader) {
        BelsatroFeedData feed = new BelsatroFeedData();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "key":
                        feed.key = reader.nextString();
                        break;
                    case "articles":
                        readArticles(realm, reader, feed.articles);
                        break;
                    case "next_page_key":
                        feed.nextPageKey = BelsatroRealm.getGsonParser().fromJson(reader, String.class);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
        feed.internalUpdateTime = new Date();
        return feed;
    }

    /** Reads an "articles" array, storing each article so it can also be opened by its key. */
    static void readArticles(Realm realm, JsonReader reader, RealmList<BelsatroArticleData> articles) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            BelsatroArticleData article = BelsatroArticleData.read(reader);
            if (article != null) {
                articles.add(realm.copyToRealmOrUpdate(article));
            }
        }
        reader.endArray();
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }
}
