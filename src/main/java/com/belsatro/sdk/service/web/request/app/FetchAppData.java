/*
 * Downloads an app's data for a key and a timestamp, stores it in Realm and pushes it into the
 * SDK's settings. The constructor fixes the timestamp, defaulting to getDateNowLastMinute, and
 * setupRequest sends it as the timestamp query parameter. handleSuccessResult parses the reader
 * inside a synchronous transaction and carries over the locally stored follow state of the
 * app-wide topic. It then upserts the result and updates the start screen when the key matches the
 * SDK's own app key. Finally it hands a detached copy to updateAppData and dispatches event 49.
 */
package com.belsatro.sdk.service.web.request.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.StringFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchAppData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String appKey;
    private final Date timestamp;

    public FetchAppData(@NonNull String appKey) {
        this(appKey, null);
    }

    public FetchAppData(@NonNull String appKey, @Nullable Date timestamp) {
        super(StringFormatter.concat("FetchAppData[", appKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.appKey = appKey;
        // The default is computed once here, so every URL this instance builds in setupRequest
        // carries the same timestamp.
        if(timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int statusCode, Response errorResponse) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> queryParams = new HashMap<>();
        // The stored timestamp is formatted with timeServerFormat and passed to makeServerXUrl as
        // a query value alongside the api_get_app path.
        queryParams.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_app, appKey), queryParams)).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        if(response == null) {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroAppData data = BelsatroAppData.readAppData(response);
            if(data != null) {
                BelsatroAppConfig config = data.getConfig();
                if(config != null) {
                    TopicData appTopic = config.getAppWideTopic();
                    if(appTopic != null) {
                        // app wide topics follow states should be managed manually
                        TopicData currentAppTopic = TopicData.getTopic(realm, appTopic.getTopicKey());
                        if(currentAppTopic != null) {
                            // Without this, copyToRealmOrUpdate would overwrite the stored topic's
                            // following flag with the value the server sent. If no topic with that
                            // key is stored yet, the server's flag is kept as is.
                            appTopic.setFollowing(currentAppTopic.isFollowing());
                            config.setAppWideTopic(appTopic);
                            data.setConfig(config);
                        }
                    }
                }
                BelsatroAppData managedData = realm.copyToRealmOrUpdate(data);
                BelsatroNavigationData navigationData = managedData.getDefaultNavItem();
                if(navigationData != null) {
                    String startScreenKey = navigationData.getScreenKey();
                    // The comparison ignores case. A fetch for any other app key still stores its
                    // data but leaves the start screen setting unchanged.
                    if (BelsatroSDK.getAppKey().equalsIgnoreCase(appKey)) {
                        // If current app key is fetched, update start screen key
                        BelsatroSettings.start().setStartScreenKey(startScreenKey);
                    }
                }
                // copyFromRealm returns a detached copy, so the object passed to onResult stays
                // usable after the transaction's Realm instance is closed.
                return realm.copyFromRealm(managedData);
            }
            return null;
        }).onResult(appData -> {
            BelsatroSettings.config().updateAppData(appData);
        }).onSuccess(() -> {
            es.dispatchEvent(49);
        }).runTransactionSync();
    }
}
