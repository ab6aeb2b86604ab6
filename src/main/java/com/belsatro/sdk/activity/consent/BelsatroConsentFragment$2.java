/*
 * Keeps the consent fragment's selection card in step with ViewPager2: when a page is selected,
 * page 1 moves the card to the right and every other page moves it to the left.
 */
package com.belsatro.sdk.activity.consent;

import android.view.Gravity;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

class BelsatroConsentFragment$2 extends ViewPager2.OnPageChangeCallback {

    final BelsatroConsentFragment consentFragment;

    public BelsatroConsentFragment$2(BelsatroConsentFragment consentFragment) {
        super();
        this.consentFragment = consentFragment;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        if (position == 1) {
            BelsatroUtil.view(consentFragment.tabSelectedCard).setGravity(Gravity.RIGHT);
        } else {
            BelsatroUtil.view(consentFragment.tabSelectedCard).setGravity(Gravity.LEFT);
        }
    }
}
