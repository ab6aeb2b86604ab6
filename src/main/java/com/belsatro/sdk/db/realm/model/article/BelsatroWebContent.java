package com.belsatro.sdk.db.realm.model.article;

import io.realm.RealmObject;

/**
 * Web content shown inside an article: embed HTML or a URL.
 */
public class BelsatroWebContent extends RealmObject {

    private String embed;
    private String url;

    public String getEmbed() {
        return embed;
    }

    public String getUrl() {
        return url;
    }
}
