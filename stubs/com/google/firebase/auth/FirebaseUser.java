/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not available here): the
 * signed-in Firebase account, with only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getEmail();

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
