/*
 * Keeps the splash screen up while several startup jobs finish in the background, then opens the
 * first screens and closes itself. Each job is a FutureTask<Boolean> stored in the shared tasks
 * map. A job finishes by run() or cancel() and then calls scheduleSplashReady, which re-posts a
 * delayed onSplashReady check. That check goes on only when every stored future reports done, and
 * then openDefaultNavScreen builds the intent stack from launch extras, the dynamic deep link, the
 * update prompt and the splash fragment. A 30-second fallback opens navigation even with jobs
 * pending, unless consent is still open.
 */
package com.belsatro.studio.splash;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.android.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BelsatroBaseActivity {

    /**
     * Key of the consent future in tasks; the fallback runnable looks it up by this key so it does
     * not skip past an open consent screen.
     */
    private static final String CONSENT_TASK = "consent";
    /**
     * Its result runs consentTask on RESULT_OK and cancels it otherwise.
     */
    private ActivityResultLauncher<Intent> consentResultListener;
    /**
     * Launches the profile screen for a forced login; its result calls openDefaultNavScreen again.
     */
    private ActivityResultLauncher<Intent> studioProfileLauncher;
    private ConsentSettingsData consentData;
    /**
     * Replaced on each handleStartConsentCheck call; the consent launcher callback acts on
     * whichever future is current.
     */
    private FutureTask<Boolean> consentTask;
    /**
     * Read from the app config in onAppSetupCompleted; when true and the user is anonymous,
     * navigation goes to the profile screen first.
     */
    private boolean isLoginRequiredAtStartup;
    private AbstractSplashFragment splashFragment;

    /**
     * Delay in milliseconds from a job finishing to the readiness check; also used when the splash
     * fragment reports a non-positive duration.
     */
    static final long DEFAULT_SPLASH_DURATION = 600;

    /**
     * Guarded by synchronizing on the map itself; putting an existing key replaces the earlier
     * future.
     */
    private final Map<String, Future<Boolean>> tasks = new HashMap<>();

    private long splashDuration = DEFAULT_SPLASH_DURATION;

    /**
     * Set by the fallback so a later onSplashReady does not open navigation a second time.
     */
    private boolean isFallbackNavigationStarted;

    /**
     * Set only when Play reports an update and the policy is "suggested" or "forced"; it is pushed
     * onto the intent stack.
     */
    private Intent updateIntent;

    /**
     * Filled from a dynamic link on success; used by openDefaultNavScreen when the launch extras
     * carry no internal URL.
     */
    private OnBelsatroContentClick deepLinkClick;

    /**
     * Posted 30 s after onCreate. If the consent future is still pending it returns and does not
     * re-post itself; otherwise it opens navigation whether or not the other jobs finished.
     */
    private final Runnable skipTasksCompletedCheck = () -> {

        Future<Boolean> task = tasks.get(CONSENT_TASK);
        if(task != null && !task.isDone() && !task.isCancelled()){
            // If the consent task is still running, don't check if all tasks are completed
            return;
        }

        // This check only logs; navigation opens either way.
        if(!isAllTasksCompleted()) {
            w("not all tasks completed, proceeding to skip");
        }
        isFallbackNavigationStarted = true;
        openDefaultNavScreen();
    };

    /**
     * Logged only on the normal onSplashReady path, not by the fallback.
     */
    private void analyticAppOpen() {
        BelsatroAnalytic.event("app").setAction("open")
                .addData("key", BelsatroSDK.getAppKey())
                .log();
    }
    /**
     * One Runnable instance is kept so cancelDelayedUiTask can match and remove the earlier post
     * before a new one is made.
     */
    private final Runnable splashReadyRunnable = this::onSplashReady;

    @Override
    public void handleOnBackPressed() {
        // Back presses go only to the base class listeners, so the default back behavior does not
        // close the splash.
        checkOnBackListeners();
    }

    /**
     * Returns a future finished by the Play update callbacks. A null policy cancels it at once, so
     * it never blocks. Both success and failure run it, so a failed check does not hold the
     * splash. For example, UPDATE_AVAILABLE with policy "forced" sets updateIntent, while a policy
     * such as "none" leaves it null but still runs the task.
     */
    private Future<Boolean> checkForAnUpdate(BelsatroUpdatePolicy updatePolicy) {

        // The callable's value is never read; only the done or cancelled state matters to
        // isAllTasksCompleted.
        FutureTask<Boolean> task = new FutureTask<>(() -> true);

        if (updatePolicy == null) {
            // A cancelled future counts as done, and scheduleSplashReady re-arms the readiness
            // check.
            task.cancel(true);
            scheduleSplashReady();
            return task;
        }

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        // Returns a task that fetches the app update info.
        com.google.android.gms.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks whether an update is available.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Update available
                String policy = updatePolicy.getPolicy();
                if("suggested".equals(policy) || "forced".equals(policy)) {
                    // Update is needed
                    updateIntent = new OnBelsatroContentClick().setData(updatePolicy).makeBelsatroContentIntent(this);
                }
            }
            // Runs whether or not an update was found.
            task.run();
            scheduleSplashReady();
        });

        appUpdateInfoTask.addOnFailureListener(err -> {
            w(err, "App update check fail");
            task.run();
            scheduleSplashReady();
        });

        return task;
    }

    /**
     * Returns null when the application is not a BelsatroStudioApplication or has no factory;
     * onAppSetupCompleted then falls back to the backup fragment.
     */
    private AbstractSplashFragment getSplashFactoryFragment() {
        Context context = getApplicationContext();
        if(context instanceof BelsatroStudioApplication) {
            BelsatroSplashFactory factory = ((BelsatroStudioApplication) context).getSplashFactory();
            if(factory != null) {
                return factory.makeSplashFragment();
            }
        }
        return null;
    }

    /**
     * Finishes the returned future on the first of three events: success runs it, while cancel or
     * failure cancels it. Otherwise it is cancelled 300 ms after the complete callback if still
     * not done, so a slow result does not hold the splash.
     */
    private Future<Boolean> handleDynamicDeepLink() {

        FutureTask<Boolean> task = new FutureTask<>(() -> true);

        FirebaseDynamicLinks firebase = FirebaseDynamicLinks.getInstance();

        firebase.getDynamicLink(getIntent())
                .addOnCompleteListener(task1 -> {
                    d("DeepLink on Complete");
                    BelsatroWorkService.runOnUiThreadDelayed(()->{
                        // A future that already ran reports done, so a late timeout leaves it as
                        // it is.
                        if(!task.isDone()) {
                            //It has taken too long, stop waiting for the deep link data.
                            task.cancel(true);
                            scheduleSplashReady();
                        }
                    }, 300L);
                })
                .addOnCanceledListener(() -> {
                    w("DeepLink get cancelled");
                    task.cancel(true);
                    scheduleSplashReady();
                })
                .addOnSuccessListener(this, pendingDynamicLinkData -> {

                    // Get deep link
                    Uri deepLink = null;
                    // The pending data is null when the launch intent carries no dynamic link.
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    if(deepLink != null) {
                        i("DeepLink: %s", deepLink);
                        deepLinkClick = BelsatroUtil.link(deepLink.toString()).clickFromUrl();
                    }else{
                        d("Deeplink is null");
                    }
                    // deepLinkClick is set before the future is run, so it is in place once all
                    // jobs report done.
                    task.run();
                    scheduleSplashReady();
                })
                .addOnFailureListener(this, e -> {
                    w(e, "getDynamicLink:onFailure");
                    task.cancel(true);
                    scheduleSplashReady();
                });
        return task;
    }

    /**
     * Cancelled futures count as completed because Future.isDone is true for them, and null
     * entries are only logged. An empty map gives true.
     */
    private boolean isAllTasksCompleted() {

        synchronized (tasks) {
            boolean isAllTasksCompleted = true;
            for (String key : tasks.keySet()) {
                Future<Boolean> task = tasks.get(key);
                if (task == null) {
                    w("task[%s] is null", key);
                } else if (!task.isDone()) {
                    d("task[%s] not done", key);
                    isAllTasksCompleted = false;
                } else if (task.isCancelled()) {
                    w("task[%s] is canceled", key);
                } else {
                    i("task[%s] is done", key);
                }
            }
            return isAllTasksCompleted;
        }

    }

    /**
     * With a bundled raw resource, parses it on a worker thread and stores it in Realm only if its
     * key equals the SDK app key. It then always continues with loadOnlineAppData, even after a
     * parse error. With no resource it goes online at once on the calling thread.
     */
    private void loadOfflineAppData(FutureTask<Boolean> task) {

        Integer rawId = BelsatroSettings.start().getOfflineAppDataResource();
        if(rawId == null) {
            // There is no offline app data, continue without it.
            loadOnlineAppData(task);
            return;
        }

        BelsatroWorkService.execute(()-> {

            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            JsonReader jsonStreamReader = null;

            try {
                Gson gson = BelsatroRealm.getGsonParser();
                inputStream = getResources().openRawResource(rawId);
                inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                jsonStreamReader = new JsonReader(inputStreamReader);

                // Reads the JSON as a stream instead of loading the whole resource into a string
                // first.
                BelsatroAppData appData = gson.fromJson(jsonStreamReader, BelsatroAppData.class);
                // Data with a different key is logged and not stored; a null result is skipped
                // without a log.
                if(appData != null && BelsatroSDK.getAppKey().equals(appData.getKey())) {
                    // The synchronous transaction on this worker thread finishes the write before
                    // the online load starts.
                    BelsatroRealmHelper.transaction(realm -> {
                        realm.copyToRealmOrUpdate(appData);
                    }).onAfterTransaction(success -> {
                        d("Offline app data loading success[%s]", success);
                    }).runTransactionSync();
                } else if (appData != null) {
                    w("Offline app data does not match app key");
                }

            } catch(Exception err) {
                w(err, "Error loading offline app data");
            } finally {
                // Closes all three readers here, including ones left null when an earlier step
                // threw.
                BelsatroUtil.file().close(inputStream, inputStreamReader, jsonStreamReader);
            }
            // Placed outside the try so the online load also runs after an error.
            loadOnlineAppData(task);
        });
    }

    // Wait until app settings have been loaded.
    // Misc app init, settings, and user session can now run.
    private void onAppSetupCompleted(FutureTask<Boolean> task) {

        // Reads the app data for the alternate starting app and copies it out of Realm so the
        // result stays usable once the realm instance closes.
        BelsatroRealmHelper.read(realm -> {
            BelsatroAppData data = BelsatroAppData.getAppData(realm, BelsatroSettings.start().getAltStartingApp());
            if(data != null) {
                // Copy the data so we can close the realm instance.
                return realm.copyFromRealm(data);
            }
            return null;
        }).onResult(resultData -> {

            BelsatroAppData appData = resultData;

            // Without app data the load future is cancelled and the consent, update, splash and
            // login steps below are skipped.
            if(appData == null) {
                e("App data is null");
                task.cancel(true);
                return;
            }

            consentData = appData.getConsent();
            // The consent check is wrapped so a splash fragment can run it later. The consent
            // future enters tasks only when this runs, so until then isAllTasksCompleted does not
            // wait for it.
            Runnable startConsentCheck = () -> {
                if(consentData != null) {
                    addSplashTask(handleStartConsentCheck(consentData.getStartConsent()), CONSENT_TASK);
                }
            };

            if (consentData != null) {
                // try to show consent in the splash fragment if it supports it
                if (splashFragment == null || !splashFragment.handleConsentTask(startConsentCheck)) {
                    startConsentCheck.run();
                }
            }


            // Added even for a null policy, in which case the future is already cancelled.
            addSplashTask(checkForAnUpdate(appData.getUpdatePolicy()), "Check for an app update on Google Play");

            BelsatroSettings.config().setFallbackScreenKey(appData.getFallbackScreen());

            BelsatroSplashData splashData = appData.getSplash();

            // With no factory fragment, a backup fragment is built from the launch extras and the
            // splash image key, if one is set.
            if(splashFragment == null) {
                splashFragment = new BelsatroBackupSplashScreenFragment();
                Bundle args = new Bundle();
                args.putBundle("intent_launch_intent_extras", getIntent().getExtras());
                if(splashData != null) {
                    BelsatroImageData image = splashData.getImage();
                    if(image != null) {
                        args.putString("intent_image_key", image.getImageKey());
                    }
                }
                splashFragment.setArguments(args);
                changeFragment(R.id.splash_activity_root, splashFragment);
            }

            splashFragment.onAppDataLoaded(appData);

            // For example, a fragment returning 0 leaves splashDuration at 600 ms.
            splashDuration = splashFragment.getSplashDuration();
            if(splashDuration <= 0) {
                splashDuration = DEFAULT_SPLASH_DURATION;
            }

            isLoginRequiredAtStartup = appData.getConfig().isLoginRequiredAtStartup();

            d("app setup complete");

            // The load future runs on both login success and failure, so a failed anonymous login
            // does not hold the splash; only the logged-in and successful paths send usage
            // analytics.
            if(!BelsatroSettings.user().isLoggedIn()) {
                // User is not logged in, start anonymous login
                BelsatroSDK.loginProviderAnonymous(new BelsatroProviderRegisterListener() {
                    @Override
                    public void onRegisterSuccess(int loginEventId) {
                        d("Splash anonymous login success.");
                        task.run();
                        scheduleSplashReady();
                        BelsatroAnalyticService.sendUsageAnalytics();
                    }

                    @Override
                    public void onRegisterFail(int loginEventId, ProviderError error) {
                        d("Anonymous login failed with error code %s.\n%s", loginEventId, error != null? error.getCode() : "null");
                        task.run();
                        scheduleSplashReady();
                    }
                });
            } else {
                // User is already logged in, check the access token.
                BelsatroSettings.user().checkAccessToken();
                task.run();
                scheduleSplashReady();
                BelsatroAnalyticService.sendUsageAnalytics();
            }
        }).runTransactionAsync();
    }

    /**
     * The returned future is finished only at the end of the chain, offline load, then online
     * load, then onAppSetupCompleted, once login is settled.
     */
    private Future<Boolean> loadAppData() {
        d("loadAppData()");

        FutureTask<Boolean> task = new FutureTask<>(()->true);

        loadOfflineAppData(task);

        return task;
    }

    private void loadOnlineAppData(FutureTask<Boolean> task) {
        // The update interval is one day, 86,400,000 ms.
        BelsatroSDK.getBelsatroAppData(BelsatroSettings.start().getAltStartingApp()).setUpdateInterval(TimeUnit.DAYS.toMillis(1L))
                .onData(appData -> {
                    d("App data fetched!");
                    onAppSetupCompleted(task);
                    BelsatroAnalyticService.updateAnalyticConsent();
                })
                .load();
    }

    /**
     * Each finishing job cancels the pending check and posts a new one, so onSplashReady runs
     * splashDuration after the last completion. For example, jobs ending at 100 ms and 250 ms with
     * 600 ms give one check at about 850 ms.
     */
    public void scheduleSplashReady() {
        d("Schedule splash end for: %d", splashDuration);
        BelsatroWorkService.cancelDelayedUiTask(splashReadyRunnable);
        if(splashDuration > 0) {
            BelsatroWorkService.runOnUiThreadDelayed(splashReadyRunnable, splashDuration);
        } else {
            i("Splash fragment handles when splash screen is ready");
        }
    }

    /**
     * Called when the splash screen is ready to close.
     */
    private void onSplashReady() {
        // The fallback has already opened the navigation.
        if(isFallbackNavigationStarted) {
            return;
        }
        // Returns without re-posting; a later job's scheduleSplashReady calls this again, or the
        // 30 s fallback takes over.
        if(!isAllTasksCompleted()) {
            d("Not all tasks completed");
            return;
        }
        // Removes the fallback before navigating so it cannot open the screens a second time.
        BelsatroWorkService.cancelDelayedUiTask(skipTasksCompletedCheck);
        analyticAppOpen();
        openDefaultNavScreen();
    }

    /**
     * The link intent comes first from "intent_internal_url", then "internal_url" in the launch
     * extras, then the dynamic deep link. Popup bundles from the link and update intents are
     * offered to the splash fragment, which may take over. Otherwise it either redirects to login
     * or starts the screen stack.
     */
    private void openDefaultNavScreen() {

        Intent intent = null;

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String internalUrl = extras.getString("intent_internal_url");
            if (CTextUtils.isEmpty(internalUrl)) {
                internalUrl = extras.getString("internal_url");
            }

            if(!CTextUtils.isEmpty(internalUrl)) {
                d("internal_url: " + internalUrl);
                OnBelsatroContentClick click = BelsatroUtil.link(internalUrl).clickFromUrl();
                if (click != null) {
                    intent = click.makeBelsatroContentIntent(this);
                }
            }
        }

        // try to get the intent from dynamic deeplink
        if(intent == null && deepLinkClick != null) {
            intent = deepLinkClick.makeBelsatroContentIntent(this);
        }

        ArrayList<Bundle> extraBundles = new ArrayList<>();

        if(intent != null) {
            Bundle extra = intent.getBundleExtra("intent_popup_bundle");
            if(extra != null) {
                extraBundles.add(extra);
            }
        }

        if(updateIntent != null) {
            Bundle extra = updateIntent.getBundleExtra("intent_popup_bundle");
            if(extra != null) {
                extraBundles.add(extra);
            }
        }

        // When the fragment takes over, this activity is not finished here.
        if(splashFragment != null && splashFragment.isSplashNavigationOverridden(extraBundles)) {
            // Splash fragment will override the navigation, stop here.
            return;
        }

        // This branch does not finish the activity; the profile result calls this method again,
        // and after login the start screen branch follows.
        if(isLoginRequiredAtStartup && BelsatroSettings.user().isAnonymous()) {
            // Start by redirecting the anonymous user to login
            intent = new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").makeBelsatroContentIntent(this, false);
            if(intent != null && studioProfileLauncher != null) {
                studioProfileLauncher.launch(intent);
            }
        } else {

            // Copied into a local variable so the lambda below can capture it.
            Intent linkIntent = intent;
            BelsatroSettings.start().getStartingScreen(screenKey -> {
                d("start screen: %s", screenKey);

                Intent startScreenIntent = new OnBelsatroContentClick().setOpaque(true).setScreenKey(screenKey).makeBelsatroContentIntent(this);

                // The order runs from bottom to top: start screen, link, update prompt, then the
                // fragment's entries. For example, start screen plus deep link opens the link
                // screen, and back returns to the start screen.
                ArrayList<Intent> intentStack = new ArrayList<>();
                if (startScreenIntent != null) {
                    intentStack.add(startScreenIntent);
                }
                if (linkIntent != null) {
                    intentStack.add(linkIntent);
                }

                if (updateIntent != null) {
                    intentStack.add(updateIntent);
                }

                if(splashFragment != null) {
                    intentStack.addAll(splashFragment.getSplashNavigationTopStack(this));
                }

                // A lone start screen uses startActivity; any longer stack goes through
                // startActivities.
                if(intentStack.size() == 1 && startScreenIntent != null) {
                    ContextCompat.startActivity(this, startScreenIntent, null);
                } else if (!intentStack.isEmpty()) {
                    ContextCompat.startActivities(this, intentStack.toArray(new Intent[0]));
                }

                // Finishes even when the stack is empty.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            });
        }
    }

    public void addSplashTask(Future<Boolean> task, String logName) {
        // A null future, such as from a consent check without a launcher, adds nothing and so is
        // not waited for.
        if(task == null) {
            return;
        }

        synchronized (tasks) {
            tasks.put(logName, task);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; consent and profile results arrive through the
        // registered launchers.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A factory fragment is replaced with a fresh one for the new configuration; the backup
        // fragment is kept as it is.
        if(splashFragment != null && !(splashFragment instanceof BelsatroBackupSplashScreenFragment)) {
            // Recreate the factory splash fragment for the new configuration
            splashFragment = getSplashFactoryFragment();
            if(splashFragment != null) {
                splashFragment.onSplashActivityCreate(this);
                changeFragment(R.id.splash_activity_root, splashFragment);
            }
        }
    }

    public Future<Boolean> handleStartConsentCheck(BelsatroConsentData consentData) {

        if(consentData == null || consentResultListener == null) {
            return null;
        }

        consentTask = new FutureTask<>(()->true);
        BelsatroRealmHelper.read(realm->{

            String consentKey = consentData.getKey();
            int consentVersion = consentData.getVersion();

            // Get consent by key.
            BelsatroUserConsentData localConsent = realm.where(BelsatroUserConsentData.class)
                .equalTo("consentKey", consentKey)
                .findFirst();

            // Check if the consent is already given for this version
            if(localConsent != null && localConsent.getVersion() >= consentVersion ) {
                d("consent has already been given: %s", localConsent.toString());
                // Run the task
                consentTask.run();
                scheduleSplashReady();
            }else {
                String action = "belsatro://consent/" + consentKey;
                Intent intent = OnBelsatroContentClick.internalUrl(action).makeBelsatroContentIntent(this, false);
                // launch
                if(consentResultListener != null) {
                    d("handleStartConsent");
                    consentResultListener.launch(intent);
                }
            }
        }).runTransactionAsync();

        // Returned before the async read finishes; the read or the launcher result completes it
        // later.
        return consentTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        d("SplashActivity start");
        // The androidx splash screen has to be installed before super.onCreate for the system
        // splash to hand over to this activity.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        // Registered in onCreate so it exists before the jobs start, because
        // handleStartConsentCheck returns null without it.
        consentResultListener = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            int resultCode = result.getResultCode();

            d("onConsentResultListener: %s", resultCode);

            if(consentTask != null) {
                if(resultCode == RESULT_OK) {
                    consentTask.run();
                } else {
                    consentTask.cancel(true);
                }
            }
            // Re-arms the check after any result, whether consent was accepted or not.
            scheduleSplashReady();
        });

        studioProfileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> openDefaultNavScreen());

        setContentView(R.layout.splash_activity);

        setNavigationBarColor(ContextCompat.getColor(this, R.color.belsatro_studio_splash_navigation_bar_color));
        setStatusBarColor(ContextCompat.getColor(this, R.color.belsatro_studio_splash_status_bar_color));

        // A factory fragment is shown at once; the backup fragment waits until app data is loaded.
        splashFragment = getSplashFactoryFragment();
        if(splashFragment != null) {
            splashFragment.onSplashActivityCreate(this);
            changeFragment(R.id.splash_activity_root, splashFragment);
        }

        // Registered after the launchers so the consent step started from the app data chain can
        // find consentResultListener.
        addSplashTask(loadAppData(), "Load app data");
        addSplashTask(handleDynamicDeepLink(), "Dynamic Deep Link task");

        // Fallback after 30,000 ms in case some job never finishes.
        BelsatroWorkService.runOnUiThreadDelayed(skipTasksCompletedCheck, TimeUnit.SECONDS.toMillis(30));
    }
}
