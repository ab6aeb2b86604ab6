/*
 * Callback given one result, with no promise that it is non-null.
 */
package com.belsatro.sdk.util;

public interface BelsatroResultListener<T> {
    void onResult(T result);
}
