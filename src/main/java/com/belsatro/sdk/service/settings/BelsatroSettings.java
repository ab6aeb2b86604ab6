package com.belsatro.sdk.service.settings;

import android.content.Context;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * Static entry to the SDK settings. init keeps the application context and creates every settings
 * holder once; the getters return those same holders for the life of the process.
 */
public final class BelsatroSettings {

    private static Context context;

    private static BelsatroConfigSettings config;
    private static BelsatroConsentSettings consent;
    private static BelsatroUserSettings user;
    private static BelsatroStartSettings start;
    private static BelsatroImageSettings image;
    private static BelsatroPreferences preferences;
    private static BelsatroFactorySettings factory;

    private BelsatroSettings() {}

    /**
     * Preferences come first, because the config settings read them while they are built.
     */
    public static void init(Context context) {
        BelsatroSettings.context = context.getApplicationContext();
        preferences = new BelsatroPreferences(BelsatroSettings.context);
        start = new BelsatroStartSettings();
        user = new BelsatroUserSettings();
        image = new BelsatroImageSettings();
        factory = new BelsatroFactorySettings();
        consent = new BelsatroConsentSettings();
        config = new BelsatroConfigSettings(BelsatroSettings.context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Without format arguments the string is returned as written, so a plain "%" in it is kept.
     */
    public static String getString(@StringRes int id, Object... formatArgs) {
        if (formatArgs.length == 0) {
            return context.getString(id);
        }
        return context.getString(id, formatArgs);
    }

    public static boolean getBoolean(@BoolRes int id) {
        return context.getResources().getBoolean(id);
    }

    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(context, id);
    }

    public static int getDimensionPixelSize(@DimenRes int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    public static BelsatroConfigSettings config() {
        return config;
    }

    public static BelsatroConsentSettings consent() {
        return consent;
    }

    public static BelsatroUserSettings user() {
        return user;
    }

    public static BelsatroStartSettings start() {
        return start;
    }

    public static BelsatroImageSettings image() {
        return image;
    }

    public static BelsatroPreferences preferences() {
        return preferences;
    }

    public static BelsatroFactorySettings factory() {
        return factory;
    }
}
