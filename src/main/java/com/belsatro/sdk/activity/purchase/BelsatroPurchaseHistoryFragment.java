/*
 * Lists the user's stored purchases after syncing them from the server. updateContent enters the
 * loading phase, and fetchPurchases walks the server's pages one request at a time, following each
 * next-page key. When paging stops, loadPurchases reads every stored BelsatroPurchaseData off the
 * UI thread, and showPurchases fills the adapter, leaves the loading phase and shows or hides the
 * empty text. Each row shows the purchase's title and status.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.web.request.shop.FetchMyShopPurchases;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

import java.util.List;

/**
 * The user's purchases and their status ("pending" until the purchase has been handled), opened
 * with the target "pending_purchase". Every page is fetched from the server before the stored
 * purchases are shown.
 */
public class BelsatroPurchaseHistoryFragment extends BelsatroContentFragment {

    /**
     * Keyed by purchase key and rebuilt in full by showPurchases.
     */
    public final PurchaseAdapter purchaseAdapter = new PurchaseAdapter();
    public TextView emptyText;

    @Override
    public int getLayout() {
        return R.layout.belsatro_purchase_history_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        emptyText = findViewById(R.id.belsatro_purchase_history_empty);
        RecyclerView purchaseList = findViewById(R.id.belsatro_purchase_history_list);
        purchaseList.setLayoutManager(new LinearLayoutManager(getContext()));
        purchaseList.setAdapter(purchaseAdapter);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // The loading phase covers every page request; only showPurchases ends it.
        startLoadingPhase();
        fetchPurchases(null);
    }

    /**
     * Pages are fetched one after another. After the last page, or a failed one, the stored
     * purchases are shown.
     */
    public void fetchPurchases(@Nullable String nextPageKey) {
        // updateContent passes null to start; each later call passes the key the previous page
        // returned.
        final FetchMyShopPurchases request = new FetchMyShopPurchases(nextPageKey);
        request.setOnAfterRequestListener(success -> {
            String nextKey = request.getNextPageKey();
            // Paging stops on a failed request as well as when CTextUtils finds the next key
            // empty, so a failed request still leads to showing whatever purchases are stored.
            if (success && !CTextUtils.isEmpty(nextKey)) {
                fetchPurchases(nextKey);
            } else {
                loadPurchases();
            }
        });
        request.runRequest();
    }

    public void loadPurchases() {
        // copyFromRealm turns the results into plain objects that stay usable after the worker
        // closes the store; runTransactionAsync then hands them to showPurchases on the UI thread.
        BelsatroRealmHelper.read(realm -> realm.copyFromRealm(realm.where(BelsatroPurchaseData.class).findAll()))
                .onResult(this::showPurchases)
                .runTransactionAsync();
    }

    public void showPurchases(@Nullable List<BelsatroPurchaseData> purchases) {
        startContentPhase();
        // With layout null, the adapter and emptyText are left alone, although startContentPhase
        // above has already run.
        if (layout == null) {
            return;
        }
        purchaseAdapter.clear();
        // A null list is shown as an empty one.
        if (purchases != null) {
            for (BelsatroPurchaseData purchase : purchases) {
                purchaseAdapter.add(purchase.getKey(), purchase);
            }
        }
        purchaseAdapter.notifyDataSetChanged();
        // The empty text shows only when no purchase was added.
        emptyText.setVisibility(purchaseAdapter.getRealItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public static final class PurchaseAdapter extends AdvancedAbstractAdapter<BelsatroPurchaseData, PurchaseViewHolder> {

        @Override
        public PurchaseViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new PurchaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_purchase_history_row, parent, false));
        }

        @Override
        public void onBindRowHolder(PurchaseViewHolder holder, int position, BelsatroPurchaseData purchase) {
            holder.titleText.setText(purchase.getTitle());
            // The status text is shown exactly as stored on the purchase.
            holder.statusText.setText(purchase.getStatus());
        }
    }

    public static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView statusText;

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.belsatro_purchase_history_row_title);
            statusText = itemView.findViewById(R.id.belsatro_purchase_history_row_status);
        }
    }
}
