/*
 * Shows a splash for another app, identified by the key in the launching intent, while that app's
 * configuration loads. onCreate logs an "app"/"open" analytics event, then updateContent reads
 * cached app data from Realm in an async transaction and shows its title and image. It then asks
 * the SDK to load fresh app data. When that data arrives with a default navigation item, the
 * activity posts an app-open request to the server and opens the default screen after 1.2 seconds.
 * Otherwise it finishes at once.
 */
package com.belsatro.studio.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

public class BelsatroOtherAppLaunchActivity extends BelsatroBaseActivity {

    /**
     * Intent extra that carries the key of the app to open.
     */
    public static final String APP_KEY = "intent_app_key";

    private TextView appTitle;
    private ImageView imageView;
    private ProgressBar loadingSpinner;

    private String getAppKey() {
        String key = getIntent().getStringExtra(APP_KEY);
        // A missing extra becomes "-", so the analytics event and the lookups always get a
        // non-null key.
        return (key == null) ? "-" : key;
    }

    private void otherAppOpenAnalytic() {
        BelsatroAnalytic.event("app")
                .setAction("open")
                .addData("key", getAppKey())
                .log();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.belsatro_other_app_splash_activity);

        loadingSpinner = findViewById(R.id.belsatro_other_app_loading_phase_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingSpinner, R.color.belsatro_primary_dark);
        appTitle = findViewById(R.id.belsatro_other_app_title);
        imageView = findViewById(R.id.belsatro_other_app_image);
        // White placeholder until an app image is chosen in updateContent.
        imageView.setImageResource(R.color.belsatro_white);

        otherAppOpenAnalytic();
        updateContent();
    }

    public void updateContent() {
        // copyFromRealm returns an unmanaged copy, so the data can still be read in onResult after
        // the transaction has closed.
        BelsatroRealmHelper.transaction(realm -> {
                    BelsatroAppData appData = BelsatroAppData.getAppData(realm, getAppKey() );
                    if(appData == null) return null;
                    return realm.copyFromRealm(appData);
                }).onResult(appData -> {
                    // Cached data, if any, is shown first; the SDK load starts whether or not a
                    // cached row existed, with a one-minute (60,000 ms) update interval, and each
                    // result goes to onAppConfigUpdated.
                    if(appData != null) updateContent(appData);
                    BelsatroSDK.getBelsatroAppData(getAppKey()).onData(this::onAppConfigUpdated)
                            .setUpdateInterval( TimeUnit.MINUTES.toMillis(1) )
                            .load();
                }).runTransactionAsync();
    }

    private void onAppConfigUpdated(BelsatroAppData appData) {
        updateContent(appData);

        // With no data or no default nav item there is no screen to open, so the splash closes.
        if(appData != null && appData.getDefaultNavItem() != null) {
            new PostQrAppOpen(appData.getKey()).runRequest();
            navigate(appData);
        } else {
            finish();
        }
    }

    private void navigate(BelsatroAppData appData) {
        String defaultScreenKey = appData.getDefaultNavItem().getScreenKey();
        // The fallback screen is stored in the global config before the default screen is opened.
        BelsatroSettings.config().setFallbackScreenKey(appData.getFallbackScreen());
        d("App[%s] defaultNavScreen[%s]", appData.getKey(), defaultScreenKey);

        //Open the default screen after a short delay
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            // Runs on the UI thread after the delay; if no intent can be built for the screen key,
            // nothing is started but the activity still finishes.
            loadingSpinner.setVisibility(View.GONE);
            Intent intent = new OnBelsatroContentClick()
                    .setOpaque(true)
                    .setScreenKey(defaultScreenKey)
                    .makeBelsatroContentIntent(BelsatroOtherAppLaunchActivity.this);
            if(intent != null) ContextCompat.startActivity(BelsatroOtherAppLaunchActivity.this, intent, null);

            finish(); //Don't add this again to back stack
        }, 1200L);
    }

    private void updateContent(final BelsatroAppData appData) {
        // Same guard as onAppConfigUpdated, so the title and image change only for data that can
        // be navigated.
        if(appData == null || appData.getDefaultNavItem() == null) return;

        appTitle.setText(appData.getTitle());
        appTitle.setVisibility(View.VISIBLE);

        BelsatroImageData imageData = appData.getImage();
        BelsatroSplashData splash = appData.getSplash();
        // The image is the first one present among the app image, the splash image and the toolbar
        // image; if none is present, the bundled logo is used.
        if(imageData == null && splash != null) imageData = splash.getImage();

        if(imageData == null ) imageData = appData.getImage();
        if(imageData == null ) {
            BelsatroToolbarData toolbar = appData.getToolbarData();
            if(toolbar != null) imageData = toolbar.getImage();
        }

        if( imageData != null ) {
            // The logo is given as the chooser's default resource.
            imageData.getImageChooser().setDefaultResource(R.drawable.belsatro_ic_belsatro_logo).to(imageView);
        } else {
            imageView.setImageResource(R.drawable.belsatro_ic_belsatro_logo);
        }
    }

}
