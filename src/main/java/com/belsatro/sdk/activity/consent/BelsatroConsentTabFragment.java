/*
 * Shows one tab of sub-consents. onLayoutCreated attaches the adapter to a vertical RecyclerView.
 * updateContent reads the consent with the given key from Realm asynchronously, and
 * showSubConsents adds only the sub-consents whose type matches this tab's consentType.
 */
package com.belsatro.sdk.activity.consent;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmFinder;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.util.CTextUtils;

public class BelsatroConsentTabFragment extends BelsatroContentFragment {

    /**
     * Matches the "consent_type" argument that the pager adapter puts for each tab.
     */
    public static final String KEY_CONSENT_TYPE = "consent_type";

    public final SubConsentAdapter adapter = new SubConsentAdapter();
    /**
     * Stays "primary" when the argument is missing.
     */
    public String consentType = "primary";

    @Override
    public final int getLayout() {
        return R.layout.belsatro_consent_tab_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle args) {
        RecyclerView recyclerView = findViewById(R.id.belsatro_consent_tab_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(layout.getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        final Bundle bundle = getArguments();
        String consentKey = (bundle != null) ? bundle.getString("intent_belsatro_key") : null;

        // A null or empty key returns before any Realm read, leaving the list as it was.
        if (CTextUtils.isEmpty(consentKey)) {
            d("consentKey is empty");
            return;
        }
        d("updateContent() consentKey: %s", consentKey);

        consentType = args.getString(KEY_CONSENT_TYPE, "primary");

        BelsatroRealmHelper.read(realm -> {
            BelsatroConsentData data = RealmFinder.find(realm, BelsatroConsentData.class, "key", consentKey);
            // copyFromRealm returns an unmanaged copy, so onResult can read it after the
            // transaction's Realm is closed.
            return data != null ? realm.copyFromRealm(data) : data;
        })
        .onResult(this::showSubConsents)
        .runTransactionAsync();
    }

    /**
     * A null result (no consent stored under the key) leaves the adapter unchanged.
     */
    public final void showSubConsents(BelsatroConsentData data) {
        if (data == null) {
            d("consent is null");
            return;
        }

        for (BelsatroSubConsentData subConsent : data.getSubConsents()) {
            if (consentType.equals(subConsent.getConsentType())) {
                adapter.add(
                        subConsent.getKey(), subConsent
                );
            }
        }
        // Notifies once after all matching sub-consents are added rather than once per item.
        adapter.notifyDataSetChanged();
    }
}
