/*
 * Hosts a shop screen: it loads shop data by key and swaps in a child fragment that matches the
 * shop type. onLayoutCreated starts open/close analytics tied to this fragment's lifecycle when a
 * shop key is present, then enters the loading phase. updateContent fetches the shop data and
 * passes it to loadShopContent. That method prefers a fragment from the configured content
 * factory, falls back to a built-in fragment for each known type, and routes any other type
 * through intent_error_internal_url. Also declares the wildcard interfaces used to fill
 * placeholders in shop text.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentFragmentRouter;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.purchase.multi.BelsatroMultiItemShopFragment;
import com.belsatro.sdk.activity.purchase.single.BelsatroSingleItemShopFragment;
import com.belsatro.sdk.activity.purchase.subscription.BelsatroSubscriptionFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

public class BelsatroShopFragment extends BelsatroContentFragment {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Supplies the current value for one placeholder; it is evaluated each time a message is
     * formatted, not when registered.
     */
    public interface ShopWildcard {
        String get();
    }

    public interface WildcardFormatter {
        String format(String message);
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_shop_fragment;
    }

    @Override
    public final void onLayoutCreated(View content, @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null) {
            final String shopKey = args.getString("intent_belsatro_key", null);
            // Without a shop key only a warning is logged and no analytics are tracked; the
            // loading phase still starts below.
            if (TextUtils.isEmpty(shopKey)) {
                w("Unable to make analytics, ShopData is null");
            } else {
                final String contestKey = args.getString("intent_contest_key", null);
                final String participantKey = args.getString("intent_participant_key", null);

                BelsatroAnalytic.event("shop")
                        .setAction("open", "close")
                        .addData("key", shopKey)
                        .addData("contest", contestKey)
                        .addData("participant", participantKey)
                        .startObservingLifecycle(this);
            }
        }

        startLoadingPhase();
    }

    public final void loadShopContent(Bundle args, @Nullable BelsatroShopData data) {
        // Missing shop data is shown as a 404, the same as a load error.
        if (data == null) {
            showError(404);
            return;
        }

        startContentPhase();

        final String shopType = data.getShopType();
        final BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putString("intent_internal_url", "belsatro://" + shopType + "/" + data.getKey());

        // "permanent" shares the "consumable" factory key and the single-item fragment.
        if ("consumable".equals(shopType) || "permanent".equals(shopType)) {
            if (factory != null) {
                fragment = factory.makeContentFragment(getContext(), "consumable", bundle);
            }
            if (fragment == null) {
                fragment = new BelsatroSingleItemShopFragment();
            }
            fragment.setArguments(getArguments());
        } else if ("subscription".equals(shopType)) {
            if (factory != null) {
                fragment = factory.makeContentFragment(getContext(), "subscription", bundle);
            }
            if (fragment == null) {
                fragment = new BelsatroSubscriptionFragment();
            }
            fragment.setArguments(getArguments());
        } else if ("vote".equals(shopType)) {
            if (factory != null) {
                fragment = factory.makeContentFragment(getContext(), "vote", bundle);
            }
            if (fragment == null) {
                fragment = new BelsatroMultiItemShopFragment();
            }
            fragment.setArguments(getArguments());
        }

        // Reached for any shop type other than the four handled above, for example "bundle" or a
        // null type.
        if (fragment == null) {
            final LinkEngine engine = BelsatroUtil.link(args.getString("intent_error_internal_url"));
            final String type = engine.getType();

            // Runs on args before they are copied into fragmentBundle, so any changes it makes to
            // args reach the routed fragment.
            engine.updateDataFromUrl(args);
            final Bundle fragmentBundle = new Bundle(args);
            fragment = ContentFragmentRouter.routeFragment(getContext(), type, fragmentBundle);
            if (fragment != null) {
                fragment.setArguments(fragmentBundle);
            }
        }

        replaceFragment(R.id.belsatro_shop_fragment_container, fragment, false);
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity parent, Bundle args) {
        // An empty key returns without loading, leaving the screen in its loading phase.
        final String shopKey = args.getString("intent_belsatro_key", null);

        if (TextUtils.isEmpty(shopKey)) {
            return;
        }

        d("open Shop[%s]", shopKey);

        // The error code and message are ignored; every load failure is shown as 404.
        BelsatroSDK.shop()
                .shopDataFor(shopKey)
                .onData(shop -> loadShopContent(args, shop))
                .onError((code, msg) -> showError(404))
                .load();
    }
}
