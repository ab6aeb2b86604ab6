/*
 * Base fragment factory that apps extend. Each screen key first goes to the app's
 * makeAppContentFragment. Only if that returns null are the built-in studio screens tried:
 * "studio" with a "profile" internal URL, and "re-auth". The internal URI is parsed from the
 * "intent_internal_url" string in the screen data and passed to both steps. makeContentFragment is
 * final, so subclasses cannot change this order.
 */
package com.belsatro.studio.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.profile.BelsatroReAuthFragment;
import com.belsatro.studio.profile.StudioSignUpFragment;
import com.belsatro.studio.profile.edit.StudioEditProfileFragment;

public abstract class BelsatroStudioContentFactory implements BelsatroContentFragmentFactory {

    @Override @Nullable
    public final BelsatroContentFragment makeContentFragment(Context context, String screenKey, @Nullable Bundle screenData) {
        // A null key yields no fragment and skips both lookups.
        if(screenKey == null) return null;
        Uri internalUri = getInternalUri(screenKey, screenData);

        BelsatroContentFragment fragment;
        // The app's fragment wins, so an app can replace a studio screen by returning non-null for
        // the same key.
        fragment = makeAppContentFragment(context, screenKey, internalUri, screenData);
        if(fragment != null) return fragment;

        fragment = getStudioFragment(screenKey, internalUri, screenData);
        return fragment;
    }

    /** Override if you want to use a custom user profile screen */
    @Override @Nullable
    public BelsatroContentFragment makeProfileFragment() {
        return BelsatroContentFragmentFactory.super.makeProfileFragment();
    }

    public BelsatroContentFragment getLoginFlowFragment() {
        // Signed-in, non-anonymous users get a profile screen; anonymous or signed-out users get
        // the sign-up screen.
        if(BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous()) {
            // The profile fragment comes from the factory configured in settings if it supplies
            // one; otherwise StudioEditProfileFragment is used.
            BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
            BelsatroContentFragment profileFragment;
            if (factory != null) {
                profileFragment = factory.makeProfileFragment();
            } else {
                profileFragment = null;
            }
            if(profileFragment == null) profileFragment = new StudioEditProfileFragment();
            return profileFragment;
        } else {
            return new StudioSignUpFragment();
        }
    }

    private @Nullable BelsatroContentFragment getStudioFragment(String screenKey, Uri internalUrl, @Nullable Bundle screenData) {
        switch (screenKey) {
            case "studio":
                // "studio" needs an internal URL whose last path segment is "profile", such as a
                // path ending in /profile, to open the login flow; a missing URL, empty segment or
                // other segment gives null.
                if(internalUrl == null) return null;
                if(TextUtils.isEmpty(internalUrl.getLastPathSegment())) return null;
                switch (internalUrl.getLastPathSegment()) {
                    case "profile":
                        return getLoginFlowFragment();
                    default:
                        return null;
                }
            case "re-auth":
                return new BelsatroReAuthFragment();
            default:
                return null;
        }
    }

    private Uri getInternalUri(@NonNull String screenKey, @Nullable Bundle screenData) {
        // A missing bundle, a missing key and an empty string all give a null URI.
        String internalUrl = screenData != null ? screenData.getString("intent_internal_url") : null;
        Uri internalUri = null;
        if(!TextUtils.isEmpty(internalUrl)) internalUri = Uri.parse(internalUrl);
        return internalUri;
    }

    /**
     * Implementations return null for keys they do not handle, so the studio screens can be tried.
     */
    public abstract BelsatroContentFragment makeAppContentFragment(Context context, String screenKey, Uri internalUrl, @Nullable Bundle screenData);
}
