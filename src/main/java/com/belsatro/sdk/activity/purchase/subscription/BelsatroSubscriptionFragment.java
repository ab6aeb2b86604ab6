package com.belsatro.sdk.activity.purchase.subscription;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.purchase.BelsatroPackageShopFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.shop.BuySubscription;
import com.belsatro.sdk.service.web.request.shop.RestoreSubscription;

/**
 * Shop of subscriptions. The restore button sends the token of a subscription the store already
 * owns to the server, so a subscription bought earlier (or on another device) is restored.
 */
public class BelsatroSubscriptionFragment extends BelsatroPackageShopFragment {

    @Override
    public boolean isSubscription() {
        return true;
    }

    @Override
    public BaseBelsatroRequest<?, ?> makePurchaseRequest(BelsatroShopPackage shopPackage, String purchaseToken) {
        return new BuySubscription(shopData.getKey(), shopPackage.getKey(), purchaseToken, BelsatroSDK.getAppKey());
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        super.onLayoutCreated(layout, savedInstanceState);
        restoreButton.setVisibility(View.VISIBLE);
        restoreButton.setOnClickListener(v -> restoreSubscription());
    }

    /**
     * Every package of the shop is asked from the store; each owned one is restored.
     */
    public void restoreSubscription() {
        if (shopManager == null || shopData == null) {
            return;
        }
        for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
            shopManager.queryPurchaseToken(shopPackage.getProductId(), true, purchaseToken -> {
                if (purchaseToken != null) {
                    sendPurchase(new RestoreSubscription(purchaseToken, shopData.getKey(), shopPackage.getKey()));
                }
            });
        }
    }
}
