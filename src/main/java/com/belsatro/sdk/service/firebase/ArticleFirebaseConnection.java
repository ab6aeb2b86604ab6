/*
 * Builds a FirebaseConnection for one article key. The private constructor leaves init as the only
 * factory, and the base class does all listening.
 */
package com.belsatro.sdk.service.firebase;

/**
 * Live updates of one article, at "articles/<key>".
 */
public class ArticleFirebaseConnection extends FirebaseConnection {

    private ArticleFirebaseConnection(String articleKey) {
        super("articles/" + articleKey);
    }

    public static ArticleFirebaseConnection init(String articleKey) {
        return new ArticleFirebaseConnection(articleKey);
    }
}
