/*
 * Callback given one result that the caller promises is never null.
 */
package com.belsatro.sdk.util;

import androidx.annotation.NonNull;

public interface BelsatroNonNullResultListener<T> {
    void onResult(@NonNull T result);
}
