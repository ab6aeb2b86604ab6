package com.belsatro.sdk.activity.purchase.multi;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.purchase.BelsatroPackageShopFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.shop.VoteBuyAndConsume;

/**
 * Shop of vote packages for the participant of "intent_participant_key". The votes of a paid
 * package are given to that participant.
 */
public class BelsatroMultiItemShopFragment extends BelsatroPackageShopFragment {

    @Override
    public boolean isSubscription() {
        return false;
    }

    @Override
    public BaseBelsatroRequest<?, ?> makePurchaseRequest(BelsatroShopPackage shopPackage, String purchaseToken) {
        return new VoteBuyAndConsume(shopData.getKey(), shopPackage.getKey(),
                getArguments().getString("intent_contest_key"),
                getArguments().getString("intent_participant_key"),
                shopPackage.getVoteCount(), purchaseToken, BelsatroSDK.getAppKey());
    }
}
