/*
 * Supplies the pages of the consent fragment's ViewPager2, one per consent kind the owning
 * BelsatroConsentFragment has: primary, interest or both. Each page is a new
 * BelsatroConsentTabFragment whose arguments carry its consent type and the owner's consent key.
 * Each created page is also recorded in the owner's subConsentFragments map.
 */
package com.belsatro.sdk.activity.consent;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

class BelsatroConsentFragment$1 extends FragmentStateAdapter {

    final BelsatroConsentFragment consentFragment;

    public BelsatroConsentFragment$1(BelsatroConsentFragment consentFragment, Fragment fragment) {
        super(fragment);
        this.consentFragment = consentFragment;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new BelsatroConsentTabFragment();
        Bundle bundle = new Bundle();

        // With both kinds, position 1 is interest and every other position is primary. With one
        // kind, every page gets that kind. With neither, no type is put, but getItemCount then
        // returns 0.
        if (consentFragment.hasInterestConsent && consentFragment.hasPrimaryConsent) {
            if (position == 1) {
                bundle.putString("consent_type", "interest");
            } else {
                bundle.putString("consent_type", "primary");
            }
        } else {
            if (consentFragment.hasPrimaryConsent) {
                bundle.putString("consent_type", "primary");
            }
            if (consentFragment.hasInterestConsent) {
                bundle.putString("consent_type", "interest");
            }
        }

        final Bundle args = consentFragment.getArguments();
        // A missing owner bundle gives the tab a null key, and the tab then stops before reading
        // Realm.
        bundle.putString("intent_belsatro_key", args != null ? args.getString("intent_belsatro_key") : null);
        fragment.setArguments(bundle);

        // Keyed by position, so a recreated page overwrites the earlier entry.
        consentFragment.subConsentFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Ranges from 0 to 2, one per kind present.
        int count = 0;
        if (consentFragment.hasPrimaryConsent) count++;
        if (consentFragment.hasInterestConsent) count++;
        return count;
    }
}
