/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, a sign-in service that is not
 * available here). Nobody signs in through it, so there is never a current user; only the members
 * the app calls are present.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
