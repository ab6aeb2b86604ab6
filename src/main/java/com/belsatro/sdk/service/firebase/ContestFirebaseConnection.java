/*
 * Builds a FirebaseConnection for one contest key. The private constructor makes init the only
 * factory, and all listening comes from the base class.
 */
package com.belsatro.sdk.service.firebase;

/**
 * Live updates of one contest, at "contests/<key>".
 */
public class ContestFirebaseConnection extends FirebaseConnection {

    private ContestFirebaseConnection(String contestKey) {
        super("contests/" + contestKey);
    }

    public static ContestFirebaseConnection init(String contestKey) {
        return new ContestFirebaseConnection(contestKey);
    }
}
