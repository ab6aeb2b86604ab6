/*
 * Adapts sub-consent rows for a RecyclerView. Each row has a title, a description that taps can
 * expand, and a switch. Binding sets the switch from the mandatory and default flags, then an
 * async Realm read may override it with the stored user consent. Each switch state change is
 * recorded in consentStates by sub-consent key, which the consent screen reads when saving edited
 * consents.
 */
package com.belsatro.sdk.activity.consent;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmFinder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;
import java.util.Objects;

public final class SubConsentAdapter extends AdvancedAbstractAdapter {

    /**
     * Maps a sub-consent key to the switch's latest state. The listener adds entries for every
     * change while a row is bound, including changes made by setConsent and
     * updateFromSavedConsent. Entries are never removed.
     */
    public final HashMap<String, Boolean> consentStates = new HashMap<>();


    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new SubConsentVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.belsatro_sub_consent_row, parent, false));
    }

    @Override
    public final void onBindRowHolder(
            RecyclerView.ViewHolder holder,
            int position, @Nullable Object data
    ) {
        // The casts expect every row to be a SubConsentVH holding BelsatroSubConsentData. Null
        // data leaves the row as it was.
        SubConsentVH vh = (SubConsentVH) holder;

        BelsatroSubConsentData consentData = (BelsatroSubConsentData) data;

        if (consentData != null) {

            String title = consentData.getTitle();
            String description = consentData.getDescription();

            if (CTextUtils.isEmpty(title)) {
                // Without a title, the description is shown as the title instead
                title = consentData.getDescription();
                // With the description moved up, the arrow becomes invisible and a tap on the row
                // toggles the switch instead of expanding. For example, an empty title with
                // description "X" shows "X" as a plain toggle row.
                description = null;
            }

            if (CTextUtils.isEmpty(description)) {
                // INVISIBLE keeps the arrow's space. onBackgroundClick reads this visibility to
                // choose between toggling and expanding.
                vh.arrowImage.setVisibility(View.INVISIBLE);
            } else {
                vh.arrowImage.setVisibility(View.VISIBLE);
            }
            // Holders are recycled, so the collapsed state is reset on every bind. Otherwise a
            // reused row could stay expanded.
            vh.descriptionText.setVisibility(View.GONE);
            vh.arrowImage.setRotation(0f);

            BelsatroUtil.text(vh.titleText).html(title);

            BelsatroUtil.text(vh.descriptionText)
                    .html(description)
                    .makeLinksClickable();

            vh.setConsent(consentData);
        }
    }

    protected static class SubConsentVH extends RecyclerView.ViewHolder {

        private final ImageView arrowImage;
        private final Switch consentToggle;
        private final TextView descriptionText;
        private final TextView titleText;

        private BelsatroSubConsentData consentData;

        public SubConsentVH(View itemView) {
            super(itemView);

            arrowImage = itemView.findViewById(R.id.belsatro_sub_consent_row_arrow);
            consentToggle = itemView.findViewById(R.id.belsatro_sub_consent_row_switch);
            consentToggle.setOnCheckedChangeListener(this::onConsentToggleChange);

            titleText = itemView.findViewById(R.id.belsatro_sub_consent_row_title);
            descriptionText = itemView.findViewById(R.id.belsatro_sub_consent_row_description);

            itemView.setOnClickListener(this::onBackgroundClick);
        }

        /**
         * Rows without a description flip the switch, except when it is disabled as for mandatory
         * rows. Other rows show or hide the description and turn the arrow 180 degrees.
         */
        private void onBackgroundClick(View view) {

            if (arrowImage.getVisibility() != View.VISIBLE) {
                if (consentToggle.isEnabled()) {
                    consentToggle.setChecked(!consentToggle.isChecked());
                }
                return;
            }

            boolean isTextVisible = descriptionText.getVisibility() == View.VISIBLE;

            descriptionText.setVisibility(isTextVisible ? View.GONE : View.VISIBLE);
            arrowImage.setRotation(isTextVisible ? 0f : 180f);
        }


        private void onConsentToggleChange(
                @NonNull CompoundButton buttonView,
                boolean isChecked
        ) {
            // The instanceof check also rejects a null adapter, which the call returns when the
            // holder is not bound.
            RecyclerView.Adapter<?> adapter = getBindingAdapter();

            if (consentData == null || !(adapter instanceof SubConsentAdapter)) {
                return;
            }

            QLog.d("SubConsentAdapter", "onConsentToggleChange() key[%s] isChecked[%s]",
                    consentData.getKey(),
                    isChecked);

            ((SubConsentAdapter) adapter).consentStates.put(
                    consentData.getKey(),
                    isChecked
            );
        }


        /**
         * Returns early without a primary color, so the switch keeps its current tints.
         */
        private void setConsentToggleStyle(BelsatroStyle style) {
            if (style == null || CTextUtils.isEmpty(style.getPrimaryColor())) {
                return;
            }

            int primaryColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());

            int red = BelsatroSettings.getColor(R.color.belsatro_red);
            int lightestGray = BelsatroSettings.getColor(R.color.belsatro_lightest_gray);

            int[] thumbColors = new int[]{
                    red,
                    primaryColor,
                    lightestGray,
            };

            // ColorStateList uses the first state set that matches, so the order matters. A
            // disabled switch is red, a checked one uses the primary color, and any other uses the
            // lightest gray; the empty set catches the rest.
            int[][] states = new int[][]{
                    new int[]{ -android.R.attr.state_enabled },
                    new int[]{ android.R.attr.state_checked },
                    new int[]{ }
            };

            ColorStateList thumbColorList = new ColorStateList(states, thumbColors);

            int darkerValue = 90;
            // 90 / 100 gives a factor of 0.9, which is passed to getDarkerColor for each track
            // color.
            float darkerPercentage = darkerValue / 100f;

            int[] trackColors = new int[]{
                    BelsatroUtil.color().getDarkerColor(red, darkerPercentage),
                    BelsatroUtil.color().getDarkerColor(primaryColor, darkerPercentage),
                    BelsatroUtil.color().getDarkerColor(lightestGray, darkerPercentage),
            };

            ColorStateList trackColorList = new ColorStateList(states, trackColors);

            Drawable thumbDrawable = consentToggle.getThumbDrawable();
            Drawable trackDrawable = consentToggle.getTrackDrawable();

            thumbDrawable.setTintList(thumbColorList);
            trackDrawable.setTintList(trackColorList);
        }


        /**
         * consentData is assigned before setChecked, so the change listener records the new state
         * under this row's key and not the previous row's.
         */
        public void setConsent(@Nullable BelsatroSubConsentData consentData) {

            this.consentData = consentData;

            if (consentData == null) {
                return;
            }

            // Mandatory rows are forced on and locked, so taps cannot change them.
            if (consentData.isMandatory()) {
                consentToggle.setChecked(true);
                consentToggle.setEnabled(false);
            } else {
                consentToggle.setChecked(this.consentData.isDefaultSelected());
                consentToggle.setEnabled(true);
            }

            setConsentToggleStyle(consentData.getStyle());

            updateFromSavedConsent(consentData.getKey());
        }

        /**
         * Looks up the stored answer for the key and returns null when none exists, which keeps
         * the state from setConsent. The result check skips the update if the holder was rebound
         * to another key while the read ran.
         */
        private void updateFromSavedConsent(String key) {
            BelsatroRealmHelper
                    .read(realm -> {
                        BelsatroUserConsentData consentData = RealmFinder.find(realm, BelsatroUserConsentData.class, "consentKey", key);

                        if (consentData == null) {
                            return null;
                        }

                        return consentData.isConsent();
                    })
                    .onResult(isConsent -> {
                        if (isConsent == null || this.consentData == null
                                || !Objects.equals(key, this.consentData.getKey())) {
                            return;
                        }
                        consentToggle.setChecked(isConsent);
                    })
                    .runTransactionAsync();
        }
    }

}
