/*
 * Wraps one app-private SharedPreferences file. Loads return the given default when a key is
 * absent, and stores use apply().
 */
package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences file, where settings keep their values between starts.
 */
public class BelsatroPreferences {

    private static final String PREFERENCES_NAME = "belsatro_settings";

    private final SharedPreferences preferences;

    public BelsatroPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String loadString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void storeString(String key, String value) {
        // apply() updates memory at once and writes to disk later. Storing null removes the key,
        // so the next load returns the default.
        preferences.edit().putString(key, value).apply();
    }

    public boolean loadBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void storeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
