/*
 * Shows one consent, found by the "intent_belsatro_key" argument, and saves the user's answer.
 * onLayoutCreated binds the views and sets up a ViewPager2 with no pages. updateContent then loads
 * a detached copy of the consent from Realm off the main path and hands it to onConsentLoaded.
 * onConsentLoaded fills the texts, styles and image, and sets one page or two (primary and
 * interest) of sub-consent tabs. No saves every consent as refused, and Yes saves every consent as
 * given. Once "more" has shown the tabs, Confirm, close, back and up save the per-key toggles read
 * from the tab fragments. Each save runs an async Realm transaction, then refreshes user consents,
 * sets RESULT_OK and finishes.
 */
package com.belsatro.sdk.activity.consent;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmFinder;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentButton;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Back and up presses go through saveEditedConsents, so leaving the screen also stores the current
 * toggle states.
 */
public class ConsentFragment extends BelsatroContentFragment
        implements OnBackListener {

    public ImageView topImage;
    public ImageButton closeButton;
    public TextView titleText;
    public TextView descriptionText;

    public ViewGroup tabLayoutCard;
    public CardView tabSelectedCard;
    public TextView consentTabText;
    public TextView interestsTabText;

    public BelsatroArticleView articleView;

    public Button yesButton;
    public Button noButton;
    public Button moreButton;
    public Button confirmButton;

    public ViewPager2 viewPager;
    /**
     * Null until onConsentLoaded runs, and it stays null if no record matches the key. The save
     * handlers check for null and just finish in that case.
     */
    public BelsatroConsentData consentData;
    public ViewGroup viewPagerLayout;
    public FragmentStateAdapter pagerAdapter;

    /**
     * Keyed by pager position. It is filled only in createFragment. saveEditedConsents reads the
     * toggled values from these fragments.
     */
    public final HashMap<Integer, BelsatroConsentTabFragment> subConsentFragments = new HashMap<>();

    /**
     * Recomputed from the sub-consent types on each load. Together they decide the page count and
     * which consent type each page receives.
     */
    public boolean hasPrimaryConsent = false;
    public boolean hasInterestConsent = false;

    @LayoutRes
    @Override
    public final int getLayout() {
        return R.layout.belsatro_consent_fragment;
    }

    /**
     * These are default texts. onConsentLoaded replaces each one when the consent data gives a
     * non-empty value, and updateButtonTexts copies them onto the views.
     */
    public String noText = BelsatroSettings.getString(R.string.belsatro_consent_no);
    public String yesText = BelsatroSettings.getString(R.string.belsatro_consent_yes);
    public String confirmText = BelsatroSettings.getString(R.string.belsatro_consent_confirm);
    public String moreText = BelsatroSettings.getString(R.string.belsatro_consent_more);
    public String consentTabTitle = BelsatroSettings.getString(R.string.belsatro_consent_consent_tab);
    public String interestsTabTitle = BelsatroSettings.getString(R.string.belsatro_consent_interests_tab);


    /**
     * Returning true consumes the back press. The screen closes later, from the save callback or
     * from the null-data branch in saveEditedConsents.
     */
    @Override
    public final boolean onBackPressed() {
        saveEditedConsents();
        return true;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {

        articleView = findViewById(R.id.consent_fragment_article_view);
        articleView.setThumbnails(false);

        topImage = findViewById(R.id.consent_fragment_top_image);
        closeButton = findViewById(R.id.consent_fragment_close_button);
        titleText = findViewById(R.id.consent_fragment_title_text);
        descriptionText = findViewById(R.id.consent_fragment_description_text);

        confirmButton = findViewById(R.id.consent_fragment_bottom_confirm_button);
        yesButton = findViewById(R.id.consent_fragment_yes_button);
        moreButton = findViewById(R.id.consent_fragment_more_button);
        moreButton.setOnClickListener(this::onMoreClick);

        noButton = findViewById(R.id.consent_fragment_no_button);
        noButton.setOnClickListener(this::onNoClick);

        tabLayoutCard = findViewById(R.id.consent_fragment_tab_layout_card);
        tabSelectedCard = findViewById(R.id.consent_fragment_tab_selected_card);
        consentTabText = findViewById(R.id.consent_fragment_consent_tab_text);
        interestsTabText = findViewById(R.id.consent_fragment_interests_tab_text);

        // The highlight card moves at once and the page switch is posted 10 ms later.
        // onPageSelected sets the same gravity, so swipes and tab taps keep the highlight in step.
        findViewById(R.id.consent_fragment_consent_tab_text).setOnClickListener(v -> {
            BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.LEFT);
            viewPager.postDelayed(() -> viewPager.setCurrentItem(0), 10);
        });
        findViewById(R.id.consent_fragment_interests_tab_text).setOnClickListener(v -> {
            BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.RIGHT);
            viewPager.postDelayed(() -> viewPager.setCurrentItem(1), 10);
        });

        viewPagerLayout = findViewById(R.id.consent_fragment_view_pager_layout);

        viewPager = findViewById(R.id.consent_fragment_view_pager);
        // With at most two pages, a limit of 2 lets the unseen page be created too. Its fragment
        // then lands in subConsentFragments, where saveEditedConsents can read it.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                BelsatroConsentTabFragment fragment = new BelsatroConsentTabFragment();

                assert consentData != null;

                Bundle bundle = new Bundle();

                // With both types, page 1 is interest and page 0 primary; a single page gets the
                // one type present. Every tab is tracked in subConsentFragments and gets the
                // consent key.
                if (hasPrimaryConsent || hasInterestConsent) {
                    subConsentFragments.put(position, fragment);
                    int consentType = position == 0 && hasPrimaryConsent
                            ? R.string.belsatro_consent_type_primary
                            : R.string.belsatro_consent_type_interest;

                    bundle.putString(BelsatroConsentTabFragment.KEY_CONSENT_TYPE, getString(consentType));
                }
                // The key is passed even when neither type flag is set, so every tab can look up
                // the same consent record.
                bundle.putString("intent_belsatro_key", getArguments() != null
                        ? getArguments().getString("intent_belsatro_key")
                        : null);

                fragment.setArguments(bundle);

                return fragment;
            }

            // Returns 0 before data arrives, so the pager starts empty. It returns 2 only when
            // both types exist. Otherwise it returns 1, including when no sub-consent is primary
            // or interest; that page then gets no type and is not tracked.
            @Override
            public int getItemCount() {

                if (consentData == null) {
                    return 0;
                }

                if (hasPrimaryConsent && hasInterestConsent) {
                    return 2;
                }

                return 1;
            }
        };

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                BelsatroUtil.view(tabSelectedCard).setGravity(
                        position == 0
                                ? Gravity.LEFT
                                : Gravity.RIGHT
                );
            }
        });

        // The adapter is attached while it still reports 0 pages. onConsentLoaded calls
        // notifyDataSetChanged to create the real pages.
        viewPager.setAdapter(pagerAdapter);

        closeButton.setOnClickListener(v -> saveEditedConsents());
        confirmButton.setOnClickListener(this::onConfirmClick);
        yesButton.setOnClickListener(this::onYesClick);

        // Shows the default strings until consent data replaces them.
        updateButtonTexts();
    }

    /**
     * Called from the Realm read in updateContent. copyFromRealm returns an unmanaged copy, so the
     * result stays usable after the read's Realm closes. Returns null when nothing matches.
     */
    @Nullable
    public final BelsatroConsentData loadConsentData(@NonNull Realm realm) {

        // The key comes from the "intent_belsatro_key" argument. Without arguments the query
        // matches on a null key.
        BelsatroConsentData dao = realm.where(BelsatroConsentData.class)
                .equalTo("key", getArguments() != null
                        ? getArguments().getString("intent_belsatro_key")
                        : null)
                .findFirst();

        if (dao != null) {
            dao = realm.copyFromRealm(dao);
        }

        return dao;
    }

    @Override
    public final void updateContent(
            BelsatroScreenActivity activity,
            Bundle arguments
    ) {
        // The activity and arguments parameters are not used here, because the key is read from
        // getArguments inside loadConsentData.
        BelsatroRealmHelper
                .read(this::loadConsentData)
                .onResult(this::onConsentLoaded)
                .runTransactionAsync();
    }

    /**
     * Stores the result before the null check, so a missing record leaves consentData null and the
     * buttons then just finish the screen.
     */
    public final void onConsentLoaded(@Nullable BelsatroConsentData consentData) {

        ConsentFragment.this.consentData = consentData;

        if (consentData == null) {
            return;
        }

        // The flags are cleared before the scan so a reload does not keep a type the new data
        // lacks.
        hasPrimaryConsent = false;
        hasInterestConsent = false;

        for (BelsatroSubConsentData subConsent : consentData.getSubConsents()) {

            if ("primary".equals(subConsent.getConsentType())) {
                hasPrimaryConsent = true;
            }

            if ("interest".equals(subConsent.getConsentType())) {
                hasInterestConsent = true;
            }
        }

        // The tab bar only makes sense when there are two pages.
        if (hasPrimaryConsent && hasInterestConsent) {
            tabLayoutCard.setVisibility(View.VISIBLE);
        } else {
            tabLayoutCard.setVisibility(View.GONE);
        }

        // Raises the page count from 0 to 1 or 2, which makes the pager call createFragment.
        pagerAdapter.notifyDataSetChanged();

        String articleKey = consentData.getArticleKey();
        articleView.update(articleKey);
        articleView.setVisibility(CTextUtils.isEmpty(articleKey)
                ? View.GONE
                : View.VISIBLE);

        BelsatroUtil.text(titleText)
                .html(consentData.getTitle())
                .makeLinksClickable();

        String description = consentData.getDescription();

        BelsatroUtil.text(descriptionText)
                .html(description)
                .makeLinksClickable()
                .setVisibility(CTextUtils.isEmpty(description)
                        ? View.GONE
                        : View.VISIBLE
                );

        BelsatroStyle style = consentData.getStyle();

        if (style != null) {

            BelsatroFontUtil fontUtil = BelsatroFontUtil.getInstance();
            fontUtil.setFont(titleText, style.getFontKey());
            fontUtil.setFont(descriptionText, style.getFontKey());

            // A text size of zero or less leaves the layout's size. A positive size is read as sp
            // and set in px.
            if (style.getTextSize() > 0) {
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
                descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
            }

            // Gravity changes only when the style names one. If the helper cannot map it, both
            // texts fall back to CENTER.
            if (!CTextUtils.isEmpty(style.getGravity())) {
                Integer gravity = BelsatroUtil.view().getGravityFromStyle(style, null);

                if (gravity == null) {
                    gravity = Gravity.CENTER;
                }

                BelsatroUtil.text(titleText).setGravity(gravity);
                BelsatroUtil.text(descriptionText).setGravity(gravity);
            }
        }


        if (consentData.getImage() != null) {
            consentData.getImage().getImageChooser().to(topImage);
        }


        // The same pattern repeats for all four buttons: a non-empty server text replaces the
        // default, and styling applies whenever the button object exists. The local variables hide
        // the view fields, hence this.noButton.
        ConsentButton noButton = consentData.getNoButton();

        if (noButton != null) {
            String text = noButton.getText();

            this.noText = CTextUtils.isEmpty(text)
                    ? this.noText
                    : text;

            styleButton(this.noButton, noButton);
        }


        ConsentButton moreButton = consentData.getMoreButton();

        if (moreButton != null) {
            String text = moreButton.getText();

            this.moreText = CTextUtils.isEmpty(text) ? this.moreText : text;

            styleButton(this.moreButton, moreButton);
        }


        ConsentButton confirmButton = consentData.getConfirmButton();

        if (confirmButton != null) {
            String text = confirmButton.getText();

            this.confirmText = CTextUtils.isEmpty(text)
                    ? this.confirmText
                    : text;

            styleButton(this.confirmButton, confirmButton);
        }


        ConsentButton yesButton = consentData.getYesButton();

        if (yesButton != null) {
            String text = yesButton.getText();

            this.yesText = CTextUtils.isEmpty(text)
                    ? this.yesText
                    : text;

            styleButton(this.yesButton, yesButton);
        }


        // Tab titles change only when the data gives a non-empty title; otherwise the defaults
        // stay.
        String consentTabTitle = consentData.getPrimaryConsentTitle();

        if (!CTextUtils.isEmpty(consentTabTitle)) {
            this.consentTabTitle = CTextUtils.isEmpty(consentTabTitle)
                    ? this.consentTabTitle
                    : consentTabTitle;
        }

        String interestsTabTitle = consentData.getLegitimateInterestTitle();

        if (!CTextUtils.isEmpty(interestsTabTitle)) {
            this.interestsTabTitle = CTextUtils.isEmpty(interestsTabTitle)
                    ? this.interestsTabTitle
                    : interestsTabTitle;
        }

        // Pushes the merged texts to the views, since the fields were only updated in memory
        // above.
        updateButtonTexts();
    }


    /**
     * Does nothing unless the style has a primary color, so the font and size are skipped as well.
     * For example, a style with only a font key leaves the button untouched.
     */
    public static void styleButton(
            @NonNull Button button,
            @NonNull ConsentButton consentButton
    ) {
        BelsatroStyle style = consentButton.getStyle();

        if (style == null || CTextUtils.isEmpty(style.getPrimaryColor())) {
            return;
        }

        ColorStateList colorList = ColorStateList.valueOf(
                BelsatroUtil.color().hexToColor(style.getPrimaryColor())
        );

        button.setBackgroundTintList(colorList);

        BelsatroFontUtil.getInstance().setFont(button, style.getFontKey());

        if (style.getTextSize() > 0) {
            button.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    BelsatroUtil.text().spToPx(style.getTextSize())
            );
        }
    }

    /**
     * A one-way switch to edit mode: it hides "more" and shows the tabs and Yes/No. Nothing here
     * shows "more" again, so from then on Confirm saves the edited toggles.
     */
    public final void onMoreClick(@SuppressWarnings("unused") View view) {
        if (moreButton.getVisibility() == View.VISIBLE) {
            moreButton.setVisibility(View.GONE);
            viewPagerLayout.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
        }

        updateButtonTexts();
    }

    /**
     * While "more" is still visible, Confirm acts as Yes and so shows the Yes text. After "more"
     * is hidden, it shows the confirm text.
     */
    public final void updateButtonTexts() {
        boolean needsConfirmText = moreButton.getVisibility() != View.VISIBLE;

        noButton.setText(noText);
        yesButton.setText(yesText);
        moreButton.setText(moreText);

        if (needsConfirmText) {
            confirmButton.setText(confirmText);
        } else {
            confirmButton.setText(yesText);
        }

        consentTabText.setText(consentTabTitle);
        interestsTabText.setText(interestsTabTitle);
    }


    /**
     * Every button is disabled first so a second tap cannot start another save or finish.
     */
    public final void onNoClick(@SuppressWarnings("unused") View view) {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (consentData == null) {
            finish();
            return;
        }

        saveConsent(false, false);
    }

    /**
     * The branch mirrors updateButtonTexts. With "more" visible this is an accept-all; after it,
     * the toggles are saved.
     */
    public final void onConfirmClick(View view) {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (moreButton.getVisibility() == View.VISIBLE) {
            onYesClick(view);
        } else {
            saveEditedConsents();
        }
    }

    /**
     * Accepting saves true for the consent and all its sub-consents, with defaultValues set to
     * true.
     */
    public final void onYesClick(@SuppressWarnings("unused") View view) {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (consentData == null) {
            finish();
            return;
        }

        saveConsent(true, true);
    }

    /**
     * One value is written for the consent and for every sub-consent, in a single transaction.
     * defaultValues is passed through unchanged.
     */
    public final void saveConsent(
            final boolean consent,
            final boolean defaultValues
    ) {
        if (consentData == null) {
            return;
        }

        // onConsentSaved ignores the success flag, so the screen finishes whether or not the
        // transaction succeeded.
        BelsatroRealmHelper
                .transaction(realm -> {
                    BelsatroSettings.consent().saveConsentInTransaction(consentData, consent, defaultValues, realm);

                    for (BelsatroSubConsentData subConsent : consentData.getSubConsents()) {
                        BelsatroSettings.consent().saveConsentInTransaction(subConsent, consent, defaultValues, realm);
                    }
                })
                .onAfterTransaction(this::onConsentSaved)
                .runTransactionAsync();
    }


    public final void onConsentSaved(@SuppressWarnings("unused") boolean success) {
        BelsatroSettings.consent().updateUserConsents();
        setResultOk();
        finish();
    }

    /**
     * Merges the toggled states of every tracked tab into one map. If two tabs report the same
     * key, the one merged last wins.
     */
    public final void saveEditedConsents() {

        if (consentData == null) {
            finish();
            return;
        }

        Map<String, Boolean> editedConsents = new HashMap<>();

        for (Integer fragmentIndex : subConsentFragments.keySet()) {
            BelsatroConsentTabFragment fragment = subConsentFragments.get(fragmentIndex);

            d("subConsentFragment: %s: %s", fragmentIndex, fragment != null);

            if (fragment != null) {
                // consentStates only holds keys whose switch changed state while bound. Untouched
                // rows fall back to the lookup below.
                editedConsents.putAll(fragment.adapter.consentStates);
            }
        }

        BelsatroRealmHelper
                .transaction(realm -> {

                    // Editing counts as consenting to the parent consent, with defaultValues set
                    // to false.
                    BelsatroSettings.consent().saveConsentInTransaction(consentData, true, false, realm);

                    // Each sub-consent uses the edited value first, then any stored user consent,
                    // then isDefaultSelected. Example: key "a" with default true, no edit and a
                    // stored false is saved as false.
                    for (BelsatroSubConsentData subConsent : consentData.getSubConsents()) {
                        boolean consent = subConsent.isDefaultSelected();
                        String key = subConsent.getKey();

                        if (editedConsents.containsKey(key)) {
                            Boolean editedConsent = editedConsents.get(key);
                            // A null entry is saved as refused.
                            consent = Boolean.TRUE.equals(editedConsent);
                            d("editedConsent[%s]: %s", key, consent);
                        } else {

                            BelsatroUserConsentData userConsent = RealmFinder.find(realm, BelsatroUserConsentData.class, "consentKey", key);

                            if (userConsent != null) {
                                consent = userConsent.isConsent();
                                d("oldConsent[%s]: %s", key, consent);
                            }
                        }

                        BelsatroSettings.consent().saveConsentInTransaction(subConsent, consent, false, realm);
                    }
                })
                .onAfterTransaction(this::onEditedConsentSaved)
                .runTransactionAsync();
    }

    /**
     * Same ending as onConsentSaved; the success flag is not checked.
     */
    public final void onEditedConsentSaved(@SuppressWarnings("unused") boolean success) {
        BelsatroSettings.consent().updateUserConsents();
        setResultOk();
        finish();
    }

    /**
     * Tells the opener (the splash consent task) that an answer was saved.
     */
    private void setResultOk() {
        // getActivity is null once the fragment is detached; then no result is set and only finish
        // runs.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public final boolean onUpClick() {
        saveEditedConsents();
        return true;
    }
}
