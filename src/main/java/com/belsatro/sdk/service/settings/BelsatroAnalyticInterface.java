/*
 * Declares the operations an analytics backend provides: reading and refreshing consent, setting
 * the user ID and properties, and receiving events.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

public interface BelsatroAnalyticInterface {
    boolean isAnalyticConsent();
    void updateAnalyticConsent();
    void setUserID(String userId);
    void setUserProperty(String propertyName, String property);
    void onAnalyticEvent(BelsatroAnalytic analytic);
}
