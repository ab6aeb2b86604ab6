/*
 * Builds BelsatroSdkHelper instances that pair a local Realm read with a server request for shop
 * data. load() sets one up for the signed-in user's purchases and starts it itself, while
 * shopDataFor() only configures one for a single shop and returns it to the caller to start. Each
 * read hands back copyFromRealm copies, which are unmanaged and stay usable after the read closes,
 * or null when nothing is stored.
 */
package com.belsatro.sdk;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.shop.FetchBelsatroShop;
import com.belsatro.sdk.service.web.request.shop.FetchMyShopPurchases;
import com.belsatro.sdk.util.CTextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shop data for the SDK: the shops by key and the signed-in user's purchases.
 */
public final class ShopDataLoader {

    /**
     * Loads the user's purchases, every page of them, when a user is logged in.
     */
    public void load() {
        // A logged-out user gets no helper at all, so nothing is read locally and nothing is
        // requested.
        if (!BelsatroSettings.user().isLoggedIn()) {
            return;
        }
        BelsatroSdkHelper<List<BelsatroPurchaseData>> helper = new BelsatroSdkHelper<>();
        helper.setTag("purchases-helper");
        helper.key = BelsatroSettings.user().getMyUserKey();
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            List<BelsatroPurchaseData> purchases = realmTransactionRunner.where(BelsatroPurchaseData.class).findAll();
            // Empty becomes null, so a user without stored purchases asks the server.
            if (purchases.isEmpty()) {
                return null;
            }
            // Copies the whole result list out of Realm, so the helper gets plain objects rather
            // than live managed results.
            return realmTransactionRunner.copyFromRealm(purchases);
        });
        helper.request = new FetchMyShopPurchases(null);
        helper.load();
    }

    public BelsatroSdkHelper<BelsatroShopData> shopDataFor(String shopKey) {
        BelsatroSdkHelper<BelsatroShopData> helper = new BelsatroSdkHelper<>();
        helper.setTag("shop-helper");
        helper.key = shopKey;
        helper.dataTransaction = BelsatroRealmHelper.read(realmTransactionRunner -> {
            // The first shop whose "key" field equals shopKey, or null when none is stored, in
            // which case the read also returns null.
            BelsatroShopData shop = realmTransactionRunner.where(BelsatroShopData.class).equalTo("key", shopKey).findFirst();
            if (shop == null) {
                return null;
            }
            return realmTransactionRunner.copyFromRealm(shop);
        });
        // With an empty key only the local read is configured and no request is attached to the
        // helper.
        if (!CTextUtils.isEmpty(shopKey)) {
            helper.request = new FetchBelsatroShop(shopKey);
        }
        // The update interval is one day, passed in milliseconds: TimeUnit.DAYS.toMillis(1) is
        // 86,400,000.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(1));
        return helper;
    }
}
