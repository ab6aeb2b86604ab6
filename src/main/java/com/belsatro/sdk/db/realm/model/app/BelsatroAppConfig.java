/*
 * Holds app-wide settings as a Realm object: three feature flags and the topic that applies to all
 * users. The topic is the only field with a setter.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.feed.TopicData;

import io.realm.RealmObject;

/**
 * App-wide switches and the topic every user of the app follows.
 */
public class BelsatroAppConfig extends RealmObject {

    private TopicData appWideTopic;
    /**
     * The flags are primitives, so any flag missing from the parsed data reads as false.
     */
    private boolean dataServiceEnabled;
    private boolean contestFirebaseConnection;
    private boolean loginRequiredAtStartup;

    public TopicData getAppWideTopic() {
        return appWideTopic;
    }

    public void setAppWideTopic(TopicData appWideTopic) {
        this.appWideTopic = appWideTopic;
    }

    public boolean isDataServiceEnabled() {
        return dataServiceEnabled;
    }

    public boolean isContestFirebaseConnection() {
        return contestFirebaseConnection;
    }

    public boolean isLoginRequiredAtStartup() {
        return loginRequiredAtStartup;
    }
}
