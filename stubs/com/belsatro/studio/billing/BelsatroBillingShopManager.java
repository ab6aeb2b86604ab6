// Stand-in for the app's Play Billing shop manager (Google Play Billing is not part of this
// build). The "store" is always connected and answers every purchase as unpaid; only a product
// that a caller has marked paid with setPaid() is answered with its purchase token.
package com.belsatro.studio.billing;

import android.app.Activity;
import android.content.Context;

import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopManagerStatusListener;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.util.HashMap;
import java.util.Map;

public class BelsatroBillingShopManager implements BelsatroShopManagerInterface {

    /** BillingClient.BillingResponseCode.OK */
    private static final int OK = 0;

    private final Map<String, String> paidTokens = new HashMap<>();

    /**
     * Marks the next purchase of the product paid with the token (a subscription stays owned).
     */
    public void setPaid(String productId, String purchaseToken) {
        paidTokens.put(productId, purchaseToken);
    }

    @Override
    public void startConnection(Context context, ShopManagerStatusListener listener) {
        listener.onShopStatus(true, OK);
    }

    @Override
    public void addBillingClientListener(ShopManagerStatusListener listener) {
        // The stand-in never disconnects, so there is no status change to tell.
    }

    @Override
    public void endConnection(ShopManagerStatusListener listener) {
    }

    /**
     * Null (unpaid) unless the product was marked paid; a paid consumable is used up.
     */
    @Override
    public void launchPurchase(Activity activity, String productId, boolean subscription, BelsatroResultListener<String> purchaseTokenListener) {
        String token = subscription ? paidTokens.get(productId) : paidTokens.remove(productId);
        purchaseTokenListener.onResult(token);
    }

    @Override
    public void queryPurchaseToken(String productId, boolean subscription, BelsatroResultListener<String> purchaseTokenListener) {
        purchaseTokenListener.onResult(paidTokens.get(productId));
    }
}
