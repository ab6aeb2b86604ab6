/*
 * Picks the content fragment for a type string. The app's BelsatroContentFragmentFactory, when one
 * is set, gets first pick with the same args and wins with any non-null fragment. Otherwise a
 * fixed switch maps the known types to SDK fragments. For four types, the generic key is first
 * copied under that type's own key, changing the args bundle in place; showContent then sets that
 * bundle on a fragment that has no arguments.
 */
package com.belsatro.sdk.activity.content;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.consent.ConsentFragment;
import com.belsatro.sdk.activity.content.article.BelsatroArticleFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.image.BelsatroImageFragment;
import com.belsatro.sdk.activity.content.image.upload.BelsatroSelectImageFragment;
import com.belsatro.sdk.activity.content.map.fragment.BelsatroMapContentFragment;
import com.belsatro.sdk.activity.content.share.ShareFragmentBelsatro;
import com.belsatro.sdk.activity.content.survey.SurveyFragment;
import com.belsatro.sdk.activity.contest.BelsatroContestFragment;
import com.belsatro.sdk.activity.contest.vote.controls.BelsatroParticipantFragment;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.activity.purchase.BelsatroPurchaseHistoryFragment;
import com.belsatro.sdk.activity.purchase.BelsatroShopFragment;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Maps a content type (the type of a belsatro://type/key link) to the fragment showing it. The
 * app's content factory is asked first.
 */
public final class ContentFragmentRouter {

    private ContentFragmentRouter() {
    }

    /**
     * The generic "intent_belsatro_key" of the arguments is copied under the key the fragment of
     * the type reads, unless that key is already set. Returns null for an unknown type.
     */
    @Nullable
    public static BelsatroContentFragment routeFragment(Context context, @Nullable String type, Bundle args) {
        // A null type yields null, which showContent turns into the 404 error popup.
        if (type == null) {
            return null;
        }
        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        if (factory != null) {
            // The factory sees args before any key copying, so for "article" it receives only the
            // generic key.
            BelsatroContentFragment fragment = factory.makeContentFragment(context, type, args);
            if (fragment != null) {
                return fragment;
            }
        }

        // A string switch compares with equals, so matching is case-sensitive: "Article" falls to
        // the default and yields null.
        switch (type) {
            case "article":
                copyKey(args, "intent_article_key");
                return new BelsatroArticleFragment();
            case "image":
                copyKey(args, "intent_image_key");
                return new BelsatroImageFragment();
            case "contest":
                copyKey(args, "intent_contest_key");
                return new BelsatroContestFragment();
            case "participant":
                copyKey(args, "intent_participant_key");
                return new BelsatroParticipantFragment();
            // From here on no key is copied; these types get args with only what the URL or the
            // caller put there.
            case "shop":
                return new BelsatroShopFragment();
            case "pending_purchase":
                return new BelsatroPurchaseHistoryFragment();
            case "consent":
                return new ConsentFragment();
            case "share":
                return new ShareFragmentBelsatro();
            case "survey":
                return new SurveyFragment();
            case "map":
                return new BelsatroMapContentFragment();
            case "select-image":
                return new BelsatroSelectImageFragment();
            case "upload-image":
                return new BelsatroUploadImageFragment();
            default:
                return null;
        }
    }

    private static void copyKey(Bundle args, String name) {
        // Example: args with "intent_belsatro_key" = "a1" and no "intent_article_key" gain
        // "intent_article_key" = "a1". An existing key is kept even if it maps to null, and a
        // missing generic key stores null.
        if (!args.containsKey(name)) {
            args.putString(name, args.getString("intent_belsatro_key"));
        }
    }
}
