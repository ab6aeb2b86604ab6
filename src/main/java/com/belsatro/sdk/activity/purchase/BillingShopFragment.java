/*
 * Base for shop fragments that need a billing connection. onCreate takes the configured shop
 * manager, registers the status listener and starts the connection; onDestroy ends it. A
 * BILLING_UNAVAILABLE status goes to onBillingUnavailable, which by default just shows content. A
 * disconnect while the activity is on top triggers a reconnect. Without a configured manager, none
 * of these calls run.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopManagerStatusListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public abstract class BillingShopFragment extends BelsatroContentFragment {

    /**
     * These values match the Google Play Billing response codes; only BILLING_UNAVAILABLE is
     * checked in this class.
     */
    protected final int SERVICE_TIMEOUT = -3;
    protected final int FEATURE_NOT_SUPPORTED = -2;
    protected final int SERVICE_DISCONNECTED = -1;
    protected final int OK = 0;
    protected final int USER_CANCELED = 1;
    protected final int SERVICE_UNAVAILABLE = 2;
    protected final int BILLING_UNAVAILABLE = 3;
    protected final int ITEM_UNAVAILABLE = 4;
    protected final int DEVELOPER_ERROR = 5;
    protected final int ERROR = 6;
    protected final int ITEM_ALREADY_OWNED = 7;
    protected final int ITEM_NOT_OWNED = 8;

    protected BelsatroShopManagerInterface shopManager;

    /**
     * One listener instance is used for registration, startConnection and endConnection, so all
     * three refer to the same object.
     */
    protected final ShopManagerStatusListener shopStatusListener =
            (boolean isConnected, int responseCode) ->
                    onShopStatusUpdate(isConnected, responseCode);

    public void openShopConnection() {
        if (shopManager != null)
            shopManager.startConnection(getContext(), shopStatusListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shopManager = BelsatroSettings.config().getShopManager();
        if (shopManager != null)
            shopManager.addBillingClientListener(shopStatusListener);
        openShopConnection();
    }

    @Override
    public void onDestroy() {
        if (shopManager != null) {
            shopManager.endConnection(shopStatusListener);
        }
        super.onDestroy();
    }

    public void onShopStatusUpdate(boolean isConnected, int responseCode) {
        d("shopStatusListener isConnected[%s] responseCode[%s]", isConnected, responseCode);
        // Checked before the connection state, so a billing-unavailable update never triggers a
        // reconnect.
        if (BILLING_UNAVAILABLE == responseCode) {
            onBillingUnavailable();
            return;
        }
        // A disconnect while the activity is not on top is not retried here.
        if (!isConnected && isActivityOnTop()) {
            openShopConnection();
        }
    }

    public void onBillingUnavailable() {
        startContentPhase();
    }
}
