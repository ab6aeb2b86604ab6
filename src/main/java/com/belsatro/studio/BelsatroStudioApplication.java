package com.belsatro.studio;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.studio.analytics.BelsatroFirebaseAnalyticsHelper;
import com.belsatro.studio.billing.BelsatroBillingShopManager;
import com.belsatro.studio.content.BelsatroStudioContentFactory;
import com.belsatro.studio.firebase.BelsatroFirebaseConnection;
import com.belsatro.studio.splash.BelsatroSplashFactory;
import com.google.firebase.FirebaseApp;

/**
 * Starts the SDK and registers the app's parts with it before any activity runs.
 */
public class BelsatroStudioApplication extends Application {

    /** OkWeb and the vote service live as long as the process; their init() may run only once. */
    private static boolean servicesStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase reads its options from the google_app_id, google_api_key and project_id settings.
        FirebaseApp.initializeApp(this);
        if(!servicesStarted) {
            OkWeb.init();
            BelsatroVoteService.init();
            servicesStarted = true;
        }
        BelsatroSDK.init(this);
        BelsatroSettings.factory().setContentFactory(new BelsatroStudioContentFactory() {
            @Override
            public BelsatroContentFragment makeAppContentFragment(Context context, String screenKey, Uri internalUrl, @Nullable Bundle screenData) {
                // This app has no screens of its own: the studio screens are used.
                return null;
            }
        });
        BelsatroAnalyticService.setAnalyticInterface(new BelsatroFirebaseAnalyticsHelper(this));
        BelsatroSettings.config().setShopManager(new BelsatroBillingShopManager());
        BelsatroSettings.config().setFirebaseConnectionInterface(new BelsatroFirebaseConnection());
    }

    /** No splash factory: SplashActivity shows the backup splash. */
    @Nullable
    public BelsatroSplashFactory getSplashFactory() {
        return null;
    }
}
