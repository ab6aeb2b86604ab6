/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Auth, not available here): the
 * result of FirebaseUser.getIdToken, with only the member the app calls.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
