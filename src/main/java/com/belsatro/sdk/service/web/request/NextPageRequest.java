package com.belsatro.sdk.service.web.request;

/**
 * A request whose result comes in pages. After it ran, getNextPageKey gives the key of the next
 * page, empty on the last page.
 */
public interface NextPageRequest {
    String getNextPageKey();

    BaseBelsatroRequest<?, ?> createNextPageRequest(String nextKey);
}
