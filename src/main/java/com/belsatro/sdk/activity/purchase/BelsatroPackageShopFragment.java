/*
 * Shows one shop's packages in a list and turns a tap on a package into a store purchase followed
 * by a server request. updateContent reads the contest and participant used for text wildcards,
 * then asks the SDK shop for the shop data, which showShop puts into the title, description and
 * adapter. Each row's buy button calls buyPackage, which passes a non-null purchase token to the
 * subclass's makePurchaseRequest and sends the result through sendPurchase. Every formatter built
 * in makeFormatter shares the fields shopData, contest and participant.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Shop screen listing the packages of one shop ("intent_belsatro_key") with their prices. A tap on
 * a package buys it through the shop manager; a paid purchase is sent to the server by
 * makePurchaseRequest and the screen closes once the server has accepted it. Texts may hold the
 * wildcards of ShopFormatter, filled from "intent_contest_key" and "intent_participant_key".
 */
public abstract class BelsatroPackageShopFragment extends BillingShopFragment {

    /**
     * Set by showShop and null until the shop has loaded; the subclasses' makePurchaseRequest
     * reads its key.
     */
    public BelsatroShopData shopData;
    public BelsatroContestData contest;
    public BelsatroParticipantData participant;

    public TextView titleView;
    public TextView descriptionView;
    public Button restoreButton;
    public final PackageAdapter packageAdapter = new PackageAdapter();

    /**
     * True for subscription packages.
     */
    public abstract boolean isSubscription();

    /**
     * The server request that verifies and stores the paid purchase of the package.
     */
    public abstract BaseBelsatroRequest<?, ?> makePurchaseRequest(BelsatroShopPackage shopPackage, String purchaseToken);

    @Override
    public int getLayout() {
        return R.layout.belsatro_shop_package_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        titleView = findViewById(R.id.belsatro_shop_title);
        descriptionView = findViewById(R.id.belsatro_shop_description);
        restoreButton = findViewById(R.id.belsatro_shop_restore_button);
        RecyclerView packageList = findViewById(R.id.belsatro_shop_package_list);
        packageList.setLayoutManager(new LinearLayoutManager(getContext()));
        packageList.setAdapter(packageAdapter);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // Without arguments there are no keys to look up, so nothing is read or loaded.
        if (args == null) {
            return;
        }
        final String contestKey = args.getString("intent_contest_key");
        final String participantKey = args.getString("intent_participant_key");
        // The contest and participant only fill the wildcards, so they are read from the local
        // database as they are.
        contest = BelsatroRealmHelper.read(realm -> {
            BelsatroContestData data = BelsatroContestData.getContest(realm, contestKey);
            // A key with no stored contest leaves contest null, and so does a read that throws,
            // since getData then returns null; the wildcards simply get no contest.
            return data != null ? realm.copyFromRealm(data) : null;
        }).getData();
        participant = BelsatroRealmHelper.read(realm -> {
            BelsatroParticipantData data = BelsatroParticipantData.getContestParticipant(realm, participantKey);
            return data != null ? realm.copyFromRealm(data) : null;
        }).getData();

        // The reads above run on this thread through getData, so contest and participant are
        // already set when onData delivers the shop to showShop.
        BelsatroSDK.shop()
                .shopDataFor(args.getString("intent_belsatro_key"))
                .onData(this::showShop)
                .load();
    }

    public void showShop(@Nullable BelsatroShopData shop) {
        // A null shop leaves the screen and any earlier shopData as they were.
        if (shop == null) {
            return;
        }
        shopData = shop;
        // Built with no package, as the title and description belong to the whole shop.
        ShopFormatter formatter = makeFormatter(null);
        titleView.setText(formatter.format(shop.getTitle()));
        descriptionView.setText(formatter.format(shop.getDescription()));

        // Cleared first so that a repeated delivery replaces the rows instead of adding to them.
        packageAdapter.clear();
        for (BelsatroShopPackage shopPackage : shop.getPackages()) {
            packageAdapter.add(shopPackage.getKey(), shopPackage);
        }
        packageAdapter.notifyDataSetChanged();
    }

    /**
     * The current contest and participant are copied in at build time, so a formatter made before
     * updateContent has set them gets nulls.
     */
    public ShopFormatter makeFormatter(@Nullable BelsatroShopPackage shopPackage) {
        ShopFormatter formatter = new ShopFormatter(shopData, shopPackage);
        formatter.contest = contest;
        formatter.participant = participant;
        return formatter;
    }

    /**
     * A purchase the shop manager does not report as paid grants nothing.
     */
    public void buyPackage(BelsatroShopPackage shopPackage) {
        // shopManager comes from BillingShopFragment; while it is null, a tap only logs a warning.
        if (shopManager == null) {
            w("No shop manager, unable to buy %s", shopPackage.getKey());
            return;
        }
        // isSubscription tells the store which kind of product to buy, so each subclass decides
        // it.
        shopManager.launchPurchase(getActivity(), shopPackage.getProductId(), isSubscription(), purchaseToken -> {
            if (purchaseToken == null) {
                d("Package %s not paid", shopPackage.getKey());
                return;
            }
            // The request is built only after payment, because it carries the store's token to the
            // server.
            sendPurchase(makePurchaseRequest(shopPackage, purchaseToken));
        });
    }

    public void sendPurchase(BaseBelsatroRequest<?, ?> request) {
        // The loading phase lasts until a listener below runs: success calls finish, while an
        // error returns to the content and shows the error code.
        startLoadingPhase();
        request.setOnSuccessListener(this::finish)
                .setOnErrorListener(errorCode -> {
                    startContentPhase();
                    showError(errorCode);
                });
        request.runRequest();
    }

    public final class PackageAdapter extends AdvancedAbstractAdapter<BelsatroShopPackage, PackageViewHolder> {

        @Override
        public PackageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new PackageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_shop_package_row, parent, false));
        }

        @Override
        public void onBindRowHolder(PackageViewHolder holder, int position, BelsatroShopPackage shopPackage) {
            ShopFormatter formatter = makeFormatter(shopPackage);
            holder.titleText.setText(formatter.format(shopPackage.getTitle()));
            holder.descriptionText.setText(formatter.format(shopPackage.getDescription()));
            // The button's text is only the {price} wildcard, filled by a formatter built with
            // this row's package.
            holder.buyButton.setText(formatter.format("{price}"));
            // The listener captures this row's package, so a recycled holder gets a new listener
            // on each bind.
            holder.buyButton.setOnClickListener(v -> buyPackage(shopPackage));
        }
    }

    public static class PackageViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView descriptionText;
        public final Button buyButton;

        public PackageViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.belsatro_shop_package_title);
            descriptionText = itemView.findViewById(R.id.belsatro_shop_package_description);
            buyButton = itemView.findViewById(R.id.belsatro_shop_package_buy_button);
        }
    }
}
