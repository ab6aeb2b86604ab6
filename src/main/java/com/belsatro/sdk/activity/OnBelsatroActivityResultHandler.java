package com.belsatro.sdk.activity;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Receives the result of an activity started for a request code registered through
 * {@link BelsatroBaseActivity#addActivityResultListener(int, OnBelsatroActivityResultHandler)}.
 */
public interface OnBelsatroActivityResultHandler {
    void onHandleActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
