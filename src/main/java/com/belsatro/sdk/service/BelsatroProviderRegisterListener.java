package com.belsatro.sdk.service;

import com.belsatro.sdk.service.web.request.ProviderError;

/**
 * Result of a provider registration, with the HTTP status. The provider error may be null.
 */
public interface BelsatroProviderRegisterListener {
    void onRegisterSuccess(int loginEventId);

    void onRegisterFail(int loginEventId, ProviderError error);
}
