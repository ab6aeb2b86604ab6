package com.belsatro.sdk.service;

/**
 * Result of a provider login. The fail code is the HTTP status or a request error code.
 */
public interface BelsatroLoginListener {
    void onLoginSuccess();

    void onLoginFail(int errorCode);
}
