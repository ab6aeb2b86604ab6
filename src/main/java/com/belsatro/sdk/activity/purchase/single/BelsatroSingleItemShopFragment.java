package com.belsatro.sdk.activity.purchase.single;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.purchase.BelsatroPackageShopFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.shop.BuySingleItem;

/**
 * Shop of consumable or permanent items. A paid item is stored by the server as a purchase.
 */
public class BelsatroSingleItemShopFragment extends BelsatroPackageShopFragment {

    @Override
    public boolean isSubscription() {
        return false;
    }

    @Override
    public BaseBelsatroRequest<?, ?> makePurchaseRequest(BelsatroShopPackage shopPackage, String purchaseToken) {
        return new BuySingleItem(shopData.getKey(), shopPackage.getKey(), purchaseToken, BelsatroSDK.getAppKey());
    }
}
