package com.belsatro.sdk.service.notifications.topic;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Keeps which notification topics the user follows. The state is kept in preferences and copied
 * to the stored topic row when there is one, so app data updates keep it.
 */
public final class BelsatroTopicManager {

    private static final String TAG = "C-TopicManager";
    private static final String TOPIC_PREFIX = "belsatro_topic_";

    private BelsatroTopicManager() {}

    public static boolean isFollowing(String topicKey) {
        return BelsatroSettings.preferences().loadBoolean(TOPIC_PREFIX + topicKey, false);
    }

    public static void followTopic(String topicKey) {
        followTopic(topicKey, null);
    }

    public static void followTopic(String topicKey, BelsatroResultListener<Boolean> listener) {
        setFollowing(topicKey, true, listener);
    }

    public static void unfollowTopic(String topicKey, BelsatroResultListener<Boolean> listener) {
        setFollowing(topicKey, false, listener);
    }

    /**
     * The listener receives the new following state on the UI thread.
     */
    private static void setFollowing(String topicKey, boolean following, BelsatroResultListener<Boolean> listener) {
        QLog.d(TAG, "Topic[%s] following: %s", topicKey, following);
        BelsatroSettings.preferences().storeBoolean(TOPIC_PREFIX + topicKey, following);
        BelsatroRealmHelper.transaction(realm -> {
            TopicData topic = TopicData.getTopic(realm, topicKey);
            if (topic != null) {
                topic.setFollowing(following);
            }
        }).onAfterTransaction(success -> {
            if (listener != null) {
                BelsatroWorkService.runOnUiThread(() -> listener.onResult(following));
            }
        }).runTransactionAsync();
    }
}
