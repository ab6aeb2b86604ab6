package com.belsatro.sdk.activity.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

/**
 * Describes what to open: a screen by key, an internal belsatro://type/key link, a model, a web
 * page or a video. Used as a click listener, or turned into an Intent with
 * {@link #makeBelsatroContentIntent(Context)}.
 */
public class OnBelsatroContentClick implements View.OnClickListener {

    private static final String TAG = "ContentClick";

    /**
     * Extras handed to BelsatroScreenActivity and from there to the content fragment.
     */
    private final Bundle extras = new Bundle();

    /**
     * Read first by makeBelsatroContentIntent: "web", "video" and "update" build view intents, and
     * any other non-null value is sent as intent_content_type to BelsatroScreenActivity.
     */
    @Nullable
    private String target;
    /**
     * Used only when target is "web". It is the fallback when appUrl is empty or no app resolves
     * it.
     */
    @Nullable
    private String webUrl;
    @Nullable
    private String appUrl;
    /**
     * Applied to every view intent, but dropped again when no activity in that package can handle
     * the link.
     */
    @Nullable
    private String intentPackage;
    /**
     * Opened as a plain view intent when target is "video".
     */
    @Nullable
    private String videoUrl;
    /**
     * Set by setData(BelsatroUpdatePolicy) and sent only inside the popup bundle of the store
     * intent.
     */
    @Nullable
    private String updatePolicy;

    public static OnBelsatroContentClick internalUrl(String belsatroUrl) {
        return new OnBelsatroContentClick().setInternalUrl(belsatroUrl);
    }

    // region data
    public OnBelsatroContentClick setData(BelsatroContestData contest) {
        return setTarget("contest").setContestKey(contest.getKey());
    }

    public OnBelsatroContentClick setData(BelsatroParticipantData participant) {
        return setTarget("participant")
                .setContestKey(participant.getContestKey())
                .setParticipantKey(participant.getKey());
    }

    public OnBelsatroContentClick setData(BelsatroArticleData article) {
        return setTarget("article").setArticleKey(article.getKey());
    }

    public OnBelsatroContentClick setData(BelsatroImageData image) {
        // The image key goes under intent_image_key, not under intent_belsatro_key as setKey uses.
        extras.putString("intent_image_key", image.getImageKey());
        return setTarget("image");
    }

    /**
     * A navigation entry opens its screen when it has one, otherwise its internal link.
     */
    public OnBelsatroContentClick setData(BelsatroNavigationData navigation) {
        if (!CTextUtils.isEmpty(navigation.getScreenKey())) {
            return setScreenKey(navigation.getScreenKey());
        }
        return setInternalUrl(navigation.getInternalUrl());
    }

    public OnBelsatroContentClick setData(BelsatroVideoData video) {
        // Target "video" makes the result a view intent for the URL, so the video does not open in
        // BelsatroScreenActivity.
        return setTarget("video").setVideoUrl(video.getUrl());
    }

    /**
     * Opens the store page of this app; the policy travels in the popup bundle.
     */
    public OnBelsatroContentClick setData(BelsatroUpdatePolicy policy) {
        this.updatePolicy = policy.getPolicy();
        return setTarget("update");
    }
    // endregion

    // region screen
    public OnBelsatroContentClick setInternalUrl(String internalUrl) {
        extras.putString("intent_internal_url", internalUrl);
        return this;
    }

    public OnBelsatroContentClick setScreenKey(String screenKey) {
        // A screen key alone, with no target, is enough to build a BelsatroScreenActivity intent.
        extras.putString("intent_screen_key", screenKey);
        return this;
    }

    /**
     * An opaque screen draws its own background over the screen below.
     */
    public OnBelsatroContentClick setOpaque(boolean opaque) {
        extras.putBoolean("intent_opaque", opaque);
        return this;
    }

    /**
     * Content type to open ("article", "shop", "pending_purchase" ...), or "web" / "video".
     */
    public OnBelsatroContentClick setTarget(String target) {
        // Null leaves only the internal URL or the screen key to decide what opens.
        this.target = target;
        return this;
    }

    public OnBelsatroContentClick setKey(String key) {
        extras.putString("intent_belsatro_key", key);
        return this;
    }

    public OnBelsatroContentClick setContestKey(String contestKey) {
        extras.putString("intent_contest_key", contestKey);
        return this;
    }

    public OnBelsatroContentClick setParticipantKey(String participantKey) {
        extras.putString("intent_participant_key", participantKey);
        return this;
    }

    public OnBelsatroContentClick setArticleKey(String articleKey) {
        extras.putString("intent_article_key", articleKey);
        return this;
    }

    public OnBelsatroContentClick setText(String text) {
        extras.putString("intent_text", text);
        return this;
    }

    /**
     * The text the share screen shares.
     */
    public OnBelsatroContentClick setShareText(String shareText) {
        extras.putString("intent_share_url", shareText);
        return this;
    }

    public OnBelsatroContentClick setShowResults(boolean showResults) {
        extras.putBoolean("intent_show_results", showResults);
        return this;
    }
    // endregion

    // region web and video
    public OnBelsatroContentClick setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    /**
     * Link for an app (e.g. geo:), tried before the web URL.
     */
    public OnBelsatroContentClick setAppUrl(String appUrl) {
        this.appUrl = appUrl;
        return this;
    }

    public OnBelsatroContentClick setIntentPackage(String intentPackage) {
        this.intentPackage = intentPackage;
        return this;
    }

    public OnBelsatroContentClick setOpenInBrowser(boolean openInBrowser) {
        extras.putBoolean("intent_open_in_browser", openInBrowser);
        return this;
    }

    public OnBelsatroContentClick setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public OnBelsatroContentClick setAutoPlay(boolean autoPlay) {
        extras.putBoolean("intent_auto_play", autoPlay);
        return this;
    }

    public OnBelsatroContentClick setIsPlaying(boolean isPlaying) {
        extras.putBoolean("intent_is_playing", isPlaying);
        return this;
    }

    public OnBelsatroContentClick setSwipeToClose(boolean swipeToClose) {
        extras.putBoolean("intent_swipe_to_close", swipeToClose);
        return this;
    }
    // endregion

    // region image picker
    /**
     * Opens the image picker; the result is delivered to the pick listener of this request id.
     */
    public OnBelsatroContentClick setImageRequestID(int requestId) {
        // Also sets the target, so a later setTarget call replaces "select-image".
        extras.putInt("intent_select_image_request_id", requestId);
        return setTarget("select-image");
    }

    public OnBelsatroContentClick setCameraOnly(boolean cameraOnly) {
        extras.putBoolean("intent_camera_only", cameraOnly);
        return this;
    }

    public OnBelsatroContentClick setGalleryOnly(boolean galleryOnly) {
        extras.putBoolean("intent_gallery_only", galleryOnly);
        return this;
    }

    public OnBelsatroContentClick setEmptyAllowed(boolean emptyAllowed) {
        extras.putBoolean("intent_allow_empty", emptyAllowed);
        return this;
    }

    public OnBelsatroContentClick setMultiSelectAllowed(boolean multiSelectAllowed) {
        extras.putBoolean("intent_allow_multi_select", multiSelectAllowed);
        return this;
    }

    public OnBelsatroContentClick setMaxSelectCount(int maxSelectCount) {
        extras.putInt("intent_max_select_count", maxSelectCount);
        return this;
    }

    public OnBelsatroContentClick setSelected(String[] selectedKeys) {
        extras.putStringArray("intent_selected", selectedKeys);
        return this;
    }
    // endregion

    // region open
    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        // A context that is not an Activity has no task to start into, so the new-task flag is
        // added there; from an Activity the screen joins the current task.
        start(context, makeBelsatroContentIntent(context, !(context instanceof Activity)));
    }

    /**
     * Opens the content from the application context, in a new task.
     */
    public void openContent() {
        // The application context is not an Activity, so the intent must be built with newTask
        // true.
        Context context = BelsatroSettings.getContext();
        start(context, makeBelsatroContentIntent(context, true));
    }

    @Nullable
    public Intent makeBelsatroContentIntent(Context context) {
        // Defaults to a new task, which works whatever kind of context the caller holds.
        return makeBelsatroContentIntent(context, true);
    }

    /**
     * Returns null when there is nothing to open. Without a new task the intent can be started for
     * a result.
     */
    @Nullable
    public Intent makeBelsatroContentIntent(Context context, boolean newTask) {
        final Intent intent;
        // Read once because both the plain-link branch and the screen branch test it.
        final String internalUrl = extras.getString("intent_internal_url");

        if ("web".equals(target)) {
            // appIntent stays null when appUrl is empty, and the web URL is then used.
            Intent appIntent = CTextUtils.isEmpty(appUrl) ? null : makeViewIntent(context, appUrl);
            // The app link wins when there is no web URL to fall back to, or when an installed app
            // resolves it. For example, with both appUrl and webUrl set and no app for appUrl, the
            // webUrl opens.
            intent = appIntent != null && (CTextUtils.isEmpty(webUrl)
                    || appIntent.resolveActivity(context.getPackageManager()) != null)
                    ? appIntent : makeViewIntent(context, webUrl);
        } else if ("video".equals(target)) {
            // An empty videoUrl yields null, which is logged, and nothing opens.
            intent = makeViewIntent(context, videoUrl);
        } else if ("update".equals(target)) {
            // Store link for this app's own package name.
            intent = makeViewIntent(context, "market://details?id=" + context.getPackageName());
            // makeViewIntent returns null only for an empty URL.
            if (intent != null) {
                Bundle popupBundle = new Bundle();
                // The policy goes in a nested bundle under intent_popup_bundle, not among the
                // top-level extras.
                popupBundle.putString("intent_update_policy", updatePolicy);
                intent.putExtra("intent_popup_bundle", popupBundle);
            }
        } else if (!CTextUtils.isEmpty(internalUrl) && !internalUrl.startsWith("belsatro://")) {
            // A plain web link
            intent = makeViewIntent(context, internalUrl);
        } else if (target != null || !CTextUtils.isEmpty(internalUrl) || !CTextUtils.isEmpty(extras.getString("intent_screen_key"))) {
            intent = new Intent(context, BelsatroScreenActivity.class);
            intent.putExtras(extras);
            if (target != null) {
                intent.putExtra("intent_content_type", target);
            }
        } else {
            // Reached when no target, internal URL or screen key is set; callers get null, and
            // start then does nothing.
            QLog.w(TAG, "Nothing to open");
            return null;
        }

        // Done after the branches so that every kind of intent, view intents included, gets the
        // flag.
        if (intent != null && newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Links open in the browser, or in the given app package when it is installed.
     */
    @Nullable
    private Intent makeViewIntent(Context context, @Nullable String url) {
        if (CTextUtils.isEmpty(url)) {
            QLog.w(TAG, "No url for target %s", target);
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // View intents carry all extras too, for example intent_open_in_browser.
        intent.putExtras(extras);
        if (!CTextUtils.isEmpty(intentPackage)) {
            // The given package is tried first. If nothing in it can handle the link, the package
            // is cleared so any installed handler may open it.
            intent.setPackage(intentPackage);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent.setPackage(null);
            }
        }
        return intent;
    }

    private void start(Context context, @Nullable Intent intent) {
        // Null means there is nothing to open, and that case was already logged while the intent
        // was built.
        if (intent == null) {
            return;
        }
        try {
            // Can still fail when no activity handles a view intent; that case is only logged and
            // the click does nothing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            QLog.w(TAG, "No activity for %s", intent);
        }
    }
    // endregion
}
