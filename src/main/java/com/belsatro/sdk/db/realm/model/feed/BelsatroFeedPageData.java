/*
 * Stores a later page of a feed as a Realm record keyed by its page key, holding the feed's key,
 * the page's articles and the next page's key. parseSinglePage streams the page JSON and passes
 * the articles array to BelsatroFeedData.readArticles, which writes each article into the given
 * Realm. It then stamps the page with the current time. parseSinglePage does not store the page
 * itself; getFeedPageData reads a stored page back by key.
 */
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
 * One further page of a feed's articles, stored under its page key.
 */
public class BelsatroFeedPageData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    /**
     * Taken from feed_key; links the page to its feed by string.
     */
    private String feedKey;
    private RealmList<BelsatroArticleData> articles = new RealmList<>();
    /**
     * Read through Gson instead of nextString, so a JSON null leaves this null instead of
     * throwing.
     */
    private String nextPageKey;
    private Date internalUpdateTime;

    public static BelsatroFeedPageData getFeedPageData(Realm realm, String pageKey) {
        // Returns null when no page with this key is stored.
        return realm.where(BelsatroFeedPageData.class).equalTo("key", pageKey).findFirst();
    }

    /**
     * Reads the feed page JSON and stores its articles, so each can also be opened by its key.
     * Keys: "key" (page key), "feed_key", "articles" (article objects, see BelsatroArticleData.read),
     * "next_page_key"; others are skipped.
     */
    public static BelsatroFeedPageData parseSinglePage(Realm realm, JsonReader reader) {
        BelsatroFeedPageData page = new BelsatroFeedPageData();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "key":
                        // nextString throws on a JSON null, so a page whose key is null fails to
                        // parse.
                        page.key = reader.nextString();
                        break;
                    case "feed_key":
                        page.feedKey = reader.nextString();
                        break;
                    case "articles":
                        // Must run inside a Realm write transaction, because readArticles calls
                        // copyToRealmOrUpdate for each article.
                        BelsatroFeedData.readArticles(realm, reader, page.articles);
                        break;
                    case "next_page_key":
                        page.nextPageKey = BelsatroRealm.getGsonParser().fromJson(reader, String.class);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // Turns I/O errors into Gson's unchecked JsonIOException. Errors from a token of the
            // wrong type are not caught here and pass through unchanged.
            throw new JsonIOException(e);
        }
        // Stamped only after the whole object is read, so a failed parse never yields a stamped
        // page.
        page.internalUpdateTime = new Date();
        return page;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }
}
