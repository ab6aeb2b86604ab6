/*
 * Binds the follow button to a notification topic key. It reads whether the topic is followed from
 * BelsatroTopicManager, and a tap shows the spinner and asks the manager to follow or unfollow,
 * whose callback resets the display through displayAndSetFollowing. It observes the context's
 * lifecycle so the state is read again on every resume, and it stops observing on destroy.
 */
package com.belsatro.sdk.util.view.follow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class TopicFollowButton extends AbstractFollowButton implements DefaultLifecycleObserver {

    private final static String TAG = "TopicFollowButton";

    private String topicKey;

    public TopicFollowButton(Context context) {
        super(context);
        // This is the subclass's own private init; the base class's init has already run inside
        // the super constructor.
        init();
    }

    public TopicFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicFollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Shows not-following until a topic key is known.
        displayAndSetFollowing(false);

        // Whether observing can start depends on the context; if it fails the button works but no
        // longer refreshes on resume.
        if(BelsatroUtil.lifecycle().startContextLifecycleObserving(getContext(), this)) {
            QLog.d(TAG, "Started observing lifecycle");
        } else {
            QLog.w(TAG, "Unable to observe to Lifecycle");
        }
    }

    /**
     * Setting a key refreshes the display at once from the manager.
     */
    public void setTopicKey(String topicKey) {
        this.topicKey = topicKey;
        updateFollowingStatus();
    }

    private void updateFollowingStatus() {
        // An empty or null key leaves whatever is currently displayed.
        if (!TextUtils.isEmpty(topicKey)) {
            displayAndSetFollowing(BelsatroTopicManager.isFollowing(topicKey));
        }
    }

    /**
     * Texts are replaced only when non-empty, and the follow data's own style is preferred over
     * the passed one. The topic key is overwritten even with an empty value, while null follow
     * data resets the display but keeps the previous key.
     */
    public void update(BelsatroFollowData followData, BelsatroStyle style) {
        if (followData != null) {
            if (!TextUtils.isEmpty(followData.getFollowText())) {
                setFollowText(followData.getFollowText());
            }
            if (!TextUtils.isEmpty(followData.getUnfollowText())) {
                setFollowingText(followData.getUnfollowText());
            }
            BelsatroStyle tempStyle = followData.getStyle();
            topicKey = followData.getTopicKey();
            implementStyle(tempStyle != null ? tempStyle : style);
            updateFollowingStatus();
        } else {
            displayAndSetFollowing(false);
        }
        // The container becomes clickable, and the overridden setOnClickListener routes
        // inner-button taps back to onClick.
        setFocusable(true);
        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The current state comes from the manager, not the selected flag, and the callback
        // receives the new Boolean state.
        if (!CTextUtils.isEmpty(topicKey)) {
            showLoadSpinner();
            if (BelsatroTopicManager.isFollowing(topicKey)) {
                BelsatroTopicManager.unfollowTopic(topicKey, this::displayAndSetFollowing);
            } else {
                BelsatroTopicManager.followTopic(topicKey, this::displayAndSetFollowing);
            }
        } else {
            QLog.w(TAG, "Unable to follow topic[%s] (empty or null)", BelsatroUtil.text().optString(topicKey));
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Reads the state again so changes made elsewhere show when the screen resumes.
        updateFollowingStatus();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Unregisters from the context's lifecycle; a failure is only logged.
        if (!BelsatroUtil.lifecycle().stopContextLifecycleObserving(getContext(), this)) {
            QLog.w(TAG, "Was unable to stop lifecycle observing");
        }
    }
}
