/*
 * A static facade that builds one configured BelsatroSdkHelper per content type, such as articles,
 * contests, participants, conventions, convos, feeds, feed pages, images, maps, screens, app data
 * and the user's profile. Each builder wires a Realm lookup for local data, a server request, and
 * usually a staleness interval into a fresh helper, then hands it to the caller. Settings, login,
 * logout and server selection calls are delegated to BelsatroSettings. The same ShopDataLoader
 * instance is shared by init() and shop().
 */
package com.belsatro.sdk;

import android.content.Context;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.app.FetchAppData;
import com.belsatro.sdk.service.web.request.app.FetchSingleScreen;
import com.belsatro.sdk.service.web.request.article.FetchSingleArticle;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.contest.FetchSingleContest;
import com.belsatro.sdk.service.web.request.contest.FetchSingleParticipant;
import com.belsatro.sdk.service.web.request.convention.FetchSingleConvention;
import com.belsatro.sdk.service.web.request.convo.FetchConvoData;
import com.belsatro.sdk.service.web.request.feed.FetchSingleFeed;
import com.belsatro.sdk.service.web.request.feed.FetchSingleFeedPage;
import com.belsatro.sdk.service.web.request.image.FetchImageData;
import com.belsatro.sdk.service.web.request.map.FetchMap;
import com.belsatro.sdk.service.web.request.user.FetchMyProfile;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.sdk.util.CTextUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static entry point. Each getter builds a new BelsatroSdkHelper with a local Realm read, an
 * optional server request and a staleness interval. Nothing loads until the caller invokes load()
 * or getData() on it.
 */
@SuppressWarnings("unused")
public final class BelsatroSDK {
    /**
     * Log tag used only by the default anonymous-login listener below.
     */
    private static final String TAG = "BelsatroSDK";

    private static final String NO_APP_KEY = "app-unknown-";

    /**
     * Created once with the class, so init() loads the same instance that shop() later returns.
     */
    private static final ShopDataLoader shopSDK = new ShopDataLoader();

    private BelsatroSDK(){}

    /**
     * Also supplies the key for the no-argument getBelsatroAppData().
     */
    public static String getAppKey() {
        return BelsatroSettings.start().getAppKey();
    }

    /**
     * Local data older than one day counts as stale, so load() asks the server again.
     */
    public static BelsatroSdkHelper<BelsatroArticleData> getArticle(String key) {
        BelsatroSdkHelper<BelsatroArticleData> helper = new BelsatroSdkHelper<>();
        helper.setTag("article-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            BelsatroArticleData article = BelsatroArticleData.getArticle(realmTransactionRunner, key);
            // A missing row becomes null so the helper treats the article as absent and goes to
            // the server.
            if(article == null) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(article);
            }
        });
        // With a null or empty key no request is attached, so when nothing is stored locally the
        // helper reports an error instead of fetching.
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchSingleArticle(key);
        }
        // One day is 86,400,000 ms.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(1));
        return helper;
    }

    public static BelsatroSdkHelper<BelsatroAppData> getBelsatroAppData() {
        return getBelsatroAppData(getAppKey());
    }

    /**
     * Never calls setUpdateInterval, so the helper's default staleness of 15 minutes applies.
     */
    public static BelsatroSdkHelper<BelsatroContestData> getContest(String key) {
        BelsatroSdkHelper<BelsatroContestData> helper = new BelsatroSdkHelper<>();
        helper.setTag("contest-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            BelsatroContestData contest = BelsatroContestData.getContest(realmTransactionRunner, key);
            return contest == null ? null : realmTransactionRunner.copyFromRealm(contest);
        });
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchSingleContest(key);
        }
        return helper;
    }

    /**
     * Defaults the ordering to MOST_VOTED, and the same order is used for both the local query and
     * the server request.
     */
    public static BelsatroSdkHelper<List<BelsatroParticipantData>> getContestParticipants(String key) {
        return getContestParticipants(key, FetchContestParticipants.ParticipantOrder.MOST_VOTED);
    }

    public static BelsatroSdkHelper<List<BelsatroParticipantData>> getContestParticipants(String key, FetchContestParticipants.ParticipantOrder order) {
        BelsatroSdkHelper<List<BelsatroParticipantData>> helper = new BelsatroSdkHelper<>();
        helper.setTag("participants-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            List<BelsatroParticipantData> participants = BelsatroParticipantData.getContestParticipants(realmTransactionRunner, key, order);
            // An empty list is turned into null on purpose, because the helper treats an empty
            // collection as fresh and would deliver it without asking the server.
            if(participants.isEmpty()) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(participants);
            }
        });
        if(!CTextUtils.isEmpty(key)) {
            // Only the key and order are given, and the other two arguments are null.
            helper.request = new FetchContestParticipants(key, null, order, null);
        }
        return helper;
    }

    /**
     * Leaves the update interval at 28 days, which is 2,419,200,000 ms, the longest here apart
     * from images.
     */
    public static BelsatroSdkHelper<BelsatroConventionData> getConvention(String key) {
        BelsatroSdkHelper<BelsatroConventionData> helper = new BelsatroSdkHelper<>();
        helper.setTag("screen-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            // Matches on the "key" field through RealmFinder rather than through a model-specific
            // finder.
            BelsatroConventionData conventionData = RealmFinder.findFirst(realmTransactionRunner, BelsatroConventionData.class, "key", key);
            if(conventionData == null) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(conventionData);
            }
        });
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchSingleConvention(key);
        }
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(28));
        return helper;
    }

    /**
     * Unlike the key-checked builders, this one attaches a request even for a null or empty key.
     */
    public static BelsatroSdkHelper<ConvoData> getConvo(String key) {
        BelsatroSdkHelper<ConvoData> helper = new BelsatroSdkHelper<>();
        helper.setTag("convo-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            ConvoData data = RealmFinder.findFirst(realmTransactionRunner, ConvoData.class, "key", key);
            if(data == null) {
                return null;
            }
            return realmTransactionRunner.copyFromRealm(data);
        });
        helper.request = new FetchConvoData(key);
        // Seven days is 604,800,000 ms.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));
        return helper;
    }

    public static BelsatroSdkHelper<BelsatroFeedData> getFeed(String key) {
        BelsatroSdkHelper<BelsatroFeedData> helper = new BelsatroSdkHelper<>();
        helper.setTag("feed-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            BelsatroFeedData feedData = BelsatroFeedData.getFeedData(realmTransactionRunner, key);
            if(feedData == null) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(feedData);
            }
        });
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchSingleFeed(key);
        }
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(1));
        return helper;
    }

    /**
     * The helper's key is feedKey, and only that key appears in error messages. The local lookup
     * uses pageKey, and filterDate reaches only the server request.
     */
    public static BelsatroSdkHelper<BelsatroFeedPageData> getFeedPage(String feedKey, String pageKey, Date filterDate) {
        BelsatroSdkHelper<BelsatroFeedPageData> helper = new BelsatroSdkHelper<>();
        helper.setTag("feed-page-helper");
        helper.key = feedKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            BelsatroFeedPageData feedPageData = BelsatroFeedPageData.getFeedPageData(realmTransactionRunner, pageKey);
            if(feedPageData == null) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(feedPageData);
            }
        });
        // Only feedKey is checked here, and pageKey is passed on as given.
        if(!CTextUtils.isEmpty(feedKey)) {
            helper.request = new FetchSingleFeedPage(feedKey, pageKey, filterDate);
        }
        // Two days is 172,800,000 ms.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(2));
        return helper;
    }

    /**
     * Read from the config settings, not from the start settings that hold the app key.
     */
    public static String getFirebaseKey() {
        return BelsatroSettings.config().getFirebaseKey();
    }

    /**
     * Image data stays fresh for 180 days.
     */
    public static BelsatroSdkHelper<BelsatroImageData> getImage(String key) {
        BelsatroSdkHelper<BelsatroImageData> helper = new BelsatroSdkHelper<>();
        helper.setTag("image-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            BelsatroImageData image = BelsatroImageData.getImage(realmTransactionRunner, key);
            if(image == null) {
                return null;
            }
            return realmTransactionRunner.copyFromRealm(image);
        });
        helper.request = new FetchImageData(key);
        // 180 days is 15,552,000,000 ms, which is beyond int range, so the value is carried as a
        // long.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(180));
        return helper;
    }

    public static BelsatroSdkHelper<BelsatroMapData> getMap(String key) {
        BelsatroSdkHelper<BelsatroMapData> helper = new BelsatroSdkHelper<>();
        helper.setTag("map-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            BelsatroMapData map = RealmFinder.findFirst(realmTransactionRunner, BelsatroMapData.class, "key", key);
            if(map == null) {
                return null;
            }
            return realmTransactionRunner.copyFromRealm(map);
        });
        // The request is attached whatever the key, and the second FetchMap argument is left null.
        helper.request = new FetchMap(key,null);
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));
        return helper;
    }

    /**
     * The key comes from the logged-in user's settings and is used only in error messages.
     * FetchMyProfile itself takes no key.
     */
    public static BelsatroSdkHelper<BelsatroMyProfile> getMyProfile() {
        BelsatroSdkHelper<BelsatroMyProfile> helper = new BelsatroSdkHelper<>();
        helper.setTag("myProfile-helper");
        helper.key = BelsatroSettings.user().getMyUserKey();
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            // Returns what the user settings give back directly, with no null check or
            // copyFromRealm step, unlike the other builders.
            return BelsatroSettings.user().getMyProfile(realmTransactionRunner);
        });
        helper.request = new FetchMyProfile();
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));
        return helper;
    }

    /**
     * This configured key is passed as the first argument by both provider login paths.
     */
    public static String getProviderKey() {
        return BelsatroSettings.config().getProviderKey();
    }

    /**
     * Screens are refetched once the local copy is older than seven days.
     */
    public static BelsatroSdkHelper<BelsatroScreenData> getScreenData(String key) {
        BelsatroSdkHelper<BelsatroScreenData> helper = new BelsatroSdkHelper<>();
        helper.setTag("screen-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            BelsatroScreenData screenData = BelsatroScreenData.getScreen(realmTransactionRunner, key);
            if(screenData == null) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(screenData);
            }
        });
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchSingleScreen(key);
        }
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));
        return helper;
    }

    /**
     * No interval is set here, so a stored participant is stale after the default 15 minutes.
     */
    public static BelsatroSdkHelper<BelsatroParticipantData> getSingleParticipant(String key) {
        BelsatroSdkHelper<BelsatroParticipantData> helper = new BelsatroSdkHelper<>();
        helper.setTag("participant-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realmTransactionRunner, key);
            return participant == null ? null : realmTransactionRunner.copyFromRealm(participant);
        });
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchSingleParticipant(key, null);
        }
        return helper;
    }

    /**
     * Settings are initialized before the shop loads. The app key, the provider key and the login
     * calls all read through BelsatroSettings.
     */
    public static void init(Context context) {
        BelsatroSettings.init(context);
        shop().load();
    }

    public static void loginProvider(String providerKey, BelsatroLoginListener listener) {
        // Provider login with no registration payload.
        loginProvider(providerKey, null, listener);
    }

    public static void loginProvider(String providerKey, ProviderRegistrationRequest.ProviderPayloadBuilder providerPayload, BelsatroLoginListener listener) {
        // The configured provider key and the caller's providerKey travel together to the user
        // settings.
        BelsatroSettings.user().loginProvider(getProviderKey(), providerKey, providerPayload, listener);
    }

    /**
     * For callers who do not need the outcome, the listener here only logs success or failure.
     */
    public static void loginProviderAnonymous() {
        loginProviderAnonymous(new BelsatroProviderRegisterListener() {
            @Override
            public void onRegisterFail(int error, ProviderError providerError) {
                // Logs the text "null" when the failure carries no ProviderError.
                QLog.d(TAG,"Anonymous login failed with error code %s.\n%s", error, providerError != null ? providerError.getCode() : "null");
            }

            @Override
            public void onRegisterSuccess(int msg) {
                QLog.d(TAG,"Anonymous login success.");
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public static void loginProviderAnonymous(BelsatroProviderRegisterListener listener) {
        BelsatroSettings.user().loginProviderAnonymous(getProviderKey(), listener);
    }

    public static void logout() {
        BelsatroSettings.user().logout();
    }

    /**
     * Only forwards the flag to the config settings. Which server requests use is decided there.
     */
    public static void setTestServer(boolean value) {
        BelsatroSettings.config().setTestServer(value);
    }

    /**
     * Always returns the single instance created with the class.
     */
    public static ShopDataLoader shop() {
        return shopSDK;
    }

    /**
     * With an empty key the helper has no request, so missing local app data ends in the error
     * callback.
     */
    public static BelsatroSdkHelper<BelsatroAppData> getBelsatroAppData(String key) {
        BelsatroSdkHelper<BelsatroAppData> helper = new BelsatroSdkHelper<>();
        helper.setTag("app-helper");
        helper.key = key;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realmTransactionRunner -> {
            BelsatroAppData app = BelsatroAppData.getAppData(realmTransactionRunner, key);
            if(app == null) {
                return null;
            } else {
                return realmTransactionRunner.copyFromRealm(app);
            }
        });
        if(!CTextUtils.isEmpty(key)) {
            helper.request = new FetchAppData(key);
        }
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));
        return helper;
    }
}
