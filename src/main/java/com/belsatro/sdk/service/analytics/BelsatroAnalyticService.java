package com.belsatro.sdk.service.analytics;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroAnalyticInterface;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Hands analytics to the sink the app registered. Without a sink, events are only logged.
 */
public final class BelsatroAnalyticService {

    private static final String TAG = "C-AnalyticService";

    private static BelsatroAnalyticInterface analyticInterface;

    private BelsatroAnalyticService() {}

    public static void setAnalyticInterface(BelsatroAnalyticInterface analyticInterface) {
        BelsatroAnalyticService.analyticInterface = analyticInterface;
    }

    static void logAnalytic(BelsatroAnalytic analytic) {
        QLog.d(TAG, "event[%s] action[%s]", analytic.getEventName(), analytic.getAction());
        if (analyticInterface != null) {
            analyticInterface.onAnalyticEvent(analytic);
        }
    }

    /**
     * Makes the sink read the user's consents again.
     */
    public static void updateAnalyticConsent() {
        if (analyticInterface != null) {
            analyticInterface.updateAnalyticConsent();
        }
    }

    /**
     * Sends who the user is: the user key as user id, and the app key and anonymous state as user
     * properties.
     */
    public static void sendUsageAnalytics() {
        if (analyticInterface == null) {
            return;
        }
        analyticInterface.setUserID(BelsatroSettings.user().getMyUserKey());
        analyticInterface.setUserProperty("app_key", BelsatroSDK.getAppKey());
        analyticInterface.setUserProperty("anonymous", String.valueOf(BelsatroSettings.user().isAnonymous()));
    }
}
