/*
 * Callback that signals completion without passing any value.
 */
package com.belsatro.sdk.util;

public interface BelsatroSimpleResultListener {
    void onResult();
}
