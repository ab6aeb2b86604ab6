package com.belsatro.sdk.service.settings;

import android.content.Context;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;

/**
 * What the app starts with: its app key, the app whose data is loaded, the bundled offline app
 * data and the first screen.
 */
public class BelsatroStartSettings {

    private static final String START_SCREEN_KEY = "belsatro_start_screen_key";
    private static final String ALT_STARTING_SCREEN = "belsatro_alt_starting_screen";
    private static final String ALT_STARTING_APP = "belsatro_alt_starting_app";
    // Raw resource holding the app data JSON shipped with the app.
    private static final String OFFLINE_APP_DATA = "belsatro_offline_app_data";

    public String getAppKey() {
        return BelsatroSettings.getString(R.string.belsatro_app_key);
    }

    /**
     * The app whose data is loaded at start; the own app key unless another app is stored.
     */
    public String getAltStartingApp() {
        String appKey = BelsatroSettings.preferences().loadString(ALT_STARTING_APP, null);
        if (CTextUtils.isEmpty(appKey)) {
            return getAppKey();
        }
        return appKey;
    }

    /**
     * Raw resource id of the bundled app data, or null when the app ships none.
     */
    public Integer getOfflineAppDataResource() {
        Context context = BelsatroSettings.getContext();
        int id = context.getResources().getIdentifier(OFFLINE_APP_DATA, "raw", context.getPackageName());
        return id != 0 ? id : null;
    }

    /**
     * The first screen: an alternative start screen when set, then the start screen of the app
     * data, then the fallback screen. The key may be null.
     */
    public void getStartingScreen(BelsatroResultListener<String> listener) {
        String screenKey = BelsatroSettings.preferences().loadString(ALT_STARTING_SCREEN, null);
        if (CTextUtils.isEmpty(screenKey)) {
            screenKey = BelsatroSettings.preferences().loadString(START_SCREEN_KEY, null);
        }
        if (CTextUtils.isEmpty(screenKey)) {
            screenKey = BelsatroSettings.config().getFallbackScreenKey();
        }
        listener.onResult(screenKey);
    }

    public void setAltStartingScreen(String screenKey) {
        BelsatroSettings.preferences().storeString(ALT_STARTING_SCREEN, screenKey);
    }

    public void setStartScreenKey(String screenKey) {
        BelsatroSettings.preferences().storeString(START_SCREEN_KEY, screenKey);
    }
}
