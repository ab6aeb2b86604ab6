package com.belsatro.sdk.activity.content.factory;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;

/**
 * Content fragment factory lets the app provide its own screens before the built-in ones are
 * tried.
 */
public interface BelsatroContentFragmentFactory {

    /**
     * Returns the fragment for the content type, or null to use the built-in one.
     */
    @Nullable
    BelsatroContentFragment makeContentFragment(Context context, String screenKey, @Nullable Bundle screenData);

    /**
     * Custom user profile screen; null uses the default one.
     */
    @Nullable
    default BelsatroContentFragment makeProfileFragment() {
        return null;
    }
}
