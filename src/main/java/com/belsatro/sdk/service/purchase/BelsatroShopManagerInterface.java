package com.belsatro.sdk.service.purchase;

import android.app.Activity;
import android.content.Context;

import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * The billing manager the app hands to the config settings.
 */
public interface BelsatroShopManagerInterface {
    void startConnection(Context context, ShopManagerStatusListener listener);

    void addBillingClientListener(ShopManagerStatusListener listener);

    void endConnection(ShopManagerStatusListener listener);

    /**
     * Gives the token of the paid purchase, or null when not paid or cancelled.
     */
    void launchPurchase(Activity activity, String productId, boolean subscription, BelsatroResultListener<String> purchaseTokenListener);

    /**
     * Gives the token of an owned purchase of the product, or null when none.
     */
    void queryPurchaseToken(String productId, boolean subscription, BelsatroResultListener<String> purchaseTokenListener);
}
