/*
 * Shows the signed-in user's profile as an editable form and saves it back to the local Realm
 * store, Firebase and the server. onLayoutCreated binds the views, sets up the gender and
 * birth-year spinners and starts a Firebase listener whose updates call updateContent again.
 * updateContent loads the app data asynchronously, then sets which fields show, the styling and
 * the toolbar buttons, fills the fields from the stored profile and builds the consent checkboxes.
 * onSaveProfileClick reads the widgets, writes them and the consents in one Realm transaction,
 * then pushes the profile out and leaves the screen. Account deletion starts a re-authentication
 * activity, gets its result through onHandleActivityResult, refreshes the token, deletes the
 * Firebase data and then the user. studioAppProfile and profileImageKey are shared by loading,
 * saving and analytics; saving and analytics do nothing until studioAppProfile has loaded.
 */
package com.belsatro.studio.profile.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.OnBelsatroActivityResultHandler;
import com.belsatro.sdk.activity.consent.BelsatroConsentCheckboxView;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.profile.user.BelsatroAgeAdapter;
import com.belsatro.sdk.activity.profile.user.BelsatroGenderAdapter;
import com.belsatro.sdk.activity.profile.user.UserViewHolder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.firebase.UserMyProfileFirebaseConnection;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.DeleteImage;
import com.belsatro.sdk.service.web.request.user.DeleteUser;
import com.belsatro.sdk.service.web.request.user.UpdateProfile;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.engine.TimeUtilEngine;
import com.belsatro.sdk.util.location.CitySearchView;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.studio.android.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.realm.Realm;
import io.realm.RealmSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Acts as a content fragment and also as the activity-result handler for the re-authentication
 * step of account deletion.
 */
public class StudioEditProfileFragment extends BelsatroContentFragment implements OnBelsatroActivityResultHandler {
    /**
     * The same code is registered with the activity in onDeleteAccountClick, matched in
     * onHandleActivityResult and unregistered in onDestroy, so all three uses must stay equal.
     */
    private static final int RE_AUTH_REQUEST_CODE = 476;

    /**
     * Keys passed to BelsatroButtonConfig.create to identify each toolbar button that
     * updateToolbarButtons adds.
     */
    private static final String POWERED_BY_BELSATRO = "powered_by_belsatro";
    private static final String DELETE_ACCOUNT = "delete_account";
    private static final String LOGOUT = "logout";
    private static final String START_CONSENT = "start_consent";

    /**
     * Starts from the resource flag; updateContent resets it and may override it from the app's
     * custom data before the toolbar buttons are built.
     */
    private boolean isAccountDeleteEnabled = BelsatroSettings.getBoolean(R.bool.belsatro_account_delete_enabled);

    private View rootView;
    private CardView profileImageCard;
    private BelsatroModifiableImageView profileImageView;
    private FrameLayout selectImageLayout;

    private LinearLayout inputLayout;
    /**
     * Key of the image currently shown. It is set from the stored profile, by the image picker or
     * by clearing, and it is read at save time to look up the image data and by the save
     * analytics.
     */
    private String profileImageKey;
    /**
     * Stays null until stylize runs with a non-null style; applyTextStyle does nothing while it is
     * null.
     */
    private StyleUtilEngine styleUtilEngine;
    /**
     * Null when no Firebase user id was available in listenToFirebase; deleteAccount then skips
     * the Firebase-side deletion.
     */
    private UserMyProfileFirebaseConnection userConnection;
    private CardView nameInputLayout;
    private EditText nameEditText;
    private CardView genderInputLayout;
    private Spinner genderSpinner;
    private BelsatroGenderAdapter genderAdapter;
    private CardView birthYearInputLayout;
    private Spinner birthYearSpinner;
    private BelsatroAgeAdapter birthYearAdapter;
    private CardView cityInputLayout;
    private CitySearchView citySearchView;
    private CardView emailInputLayout;
    private EditText emailEditText;
    private Button okButton;
    private ProgressBar okButtonLoadingSpinner;
    private TextView descriptionTextView;
    private TextView titleTextView;
    private BelsatroArticleView articleView;
    private ImageButton poweredByBelsatroLogo;
    /**
     * Null until app data has loaded. onSaveProfileClick and analyticProfileSave return early
     * while it is null, so a save before loading changes nothing.
     */
    private StudioAppProfile studioAppProfile;
    private EditText genderEditText;
    private ImageView birthYearIcon;
    private ImageView genderIcon;
    private ViewGroup consentLayout;
    private TextView userIdText;

    /**
     * Of its callbacks only onImagePicked acts. It is registered under id 6005 in onResume and
     * removed in onDestroyView, and that id must match the one used by onProfileImageClick.
     */
    private final PickImageListener selectImageListener = new PickImageListener() {
        @Override
        public void onImageUploadStarted() {

        }

        @Override
        public void onImagePickCanceled() {

        }

        @Override
        public void onImageUploadFailed() {

        }

        @Override
        public void onImagePicked(String imageID) {
            // Only updates the preview and profileImageKey; the new image is written to the
            // profile on the next save.
            updateProfileImage(imageID);
        }

        @Override
        public void onMultipleImagesPicked(String[] ids) {

        }
    };

    @Override
    public int getLayout() {
        return R.layout.studio_edit_profile_fragment;
    }

    /**
     * Case 2 reloads the whole content. Case 54 resets the image to the placeholder only when the
     * message object equals the current image key, so messages for other images leave the preview
     * alone. Every message is then passed on to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 2:
                updateContent();
                break;
            case 54:
                if(msg.obj != null && msg.obj.equals(profileImageKey)){
                    updateProfileImage(null);
                }
                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onLayoutCreated(View layoutView, @Nullable Bundle savedInstanceState) {
        // Views are looked up first because the listeners and adapters set below depend on them.
        Context context = layoutView.getContext();

        consentLayout = findViewById(R.id.studio_profile_consent_layout);
        rootView = findViewById(R.id.studio_profile_background_view);
        titleTextView = findViewById(R.id.studio_profile_title_text_view);
        profileImageCard = findViewById(R.id.studio_profile_image_view_layout_card);
        // Here visibility depends only on the user-data-save setting; checkProfileFieldVisibility
        // later also requires the profile's image flag.
        profileImageCard.setVisibility(BelsatroSettings.getBoolean(R.bool.belsatro_user_data_save) ? View.VISIBLE : View.GONE);
        profileImageView = findViewById(R.id.studio_profile_image_view);
        descriptionTextView = findViewById(R.id.studio_profile_description_text_view);
        nameInputLayout = findViewById(R.id.studio_profile_input_name_layout);
        nameEditText = findViewById(R.id.studio_profile_input_name_edit_text);
        genderInputLayout = findViewById(R.id.studio_profile_input_gender_layout);
        emailInputLayout = findViewById(R.id.studio_profile_input_email_layout);
        genderEditText = findViewById(R.id.studio_profile_input_gender_edit_text);
        genderSpinner = findViewById(R.id.studio_profile_input_gender_spinner);
        birthYearInputLayout = findViewById(R.id.studio_profile_input_age_layout);
        birthYearSpinner = findViewById(R.id.studio_profile_input_age_spinner);
        cityInputLayout = findViewById(R.id.studio_profile_input_city_layout);
        citySearchView = findViewById(R.id.studio_profile_city_picker_view);
        emailEditText = findViewById(R.id.studio_profile_input_email_edit_text);
        okButton = findViewById(R.id.studio_sign_up_ok_button);
        okButtonLoadingSpinner = findViewById(R.id.studio_profile_ok_button_loading_spinner);
        articleView = findViewById(R.id.studio_profile_article_view);

        poweredByBelsatroLogo = findViewById(R.id.studio_profile_powered_by_belsatro_view);
        selectImageLayout = findViewById(R.id.studio_profile_image_button_view);
        // The click asks for an image with request id 6005; the result comes back through
        // selectImageListener.
        selectImageLayout.setOnClickListener(onProfileImageClick());

        final EditText ageEditText = findViewById(R.id.studio_profile_input_age_edit_text);
        final ImageView cityIcon = findViewById(R.id.studio_profile_city_icon);
        genderIcon = findViewById(R.id.studio_profile_input_gender_icon);
        birthYearIcon = findViewById(R.id.studio_profile_input_age_icon);
        final ImageView nameIcon = findViewById(R.id.studio_profile_input_name_icon);
        final ImageView emailIcon = findViewById(R.id.studio_profile_input_email_icon);
        final ImageView shareUserID = findViewById(R.id.studio_profile_user_id_share_button);

        inputLayout = findViewById(R.id.studio_profile_input_layout);

        nameEditText.addTextChangedListener(new IconTintTextWatcher(nameIcon));

        // Article thumbnails and nested scrolling are turned off before any article is loaded into
        // the view by updateContent.
        articleView.setThumbnails(false);
        articleView.setRecyclerNestedScrollingEnabled(false);
        //=========================================Gender Spinner=====================================

        genderAdapter = new BelsatroGenderAdapter(context);
        genderAdapter.setSelectedTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        genderAdapter.setTextColors(Color.BLACK, Color.BLACK);
        genderAdapter.setDeselectionEnabled(false);

        // The listener is set before the adapter and the first selection, so the initial
        // setSelection also passes through it.
        genderSpinner.setOnItemSelectedListener(new EditProfileSpinnerSelectionListener(genderEditText, genderIcon) {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, int position, long id) {
                super.onItemSelected(adapterView, view, position, id);

                // The selection is read back from the adapter by position rather than from the row
                // view.
                final BelsatroValues.BelsatroGender gender = StudioEditProfileFragment.this.genderAdapter.getItem(position);

                // Font and text color are reapplied to the whole root view after each selection so
                // the shown item matches the current style.
                applyTextStyle();
                
                // With no gender chosen, the spinner row's text is blanked, genderEditText is made
                // visible and the icon gets a light gray tint.
                if(gender == BelsatroValues.BelsatroGender.NO_GENDER_SELECTED){
                    if(view != null) {
                        // The row view's tag is expected to hold a UserViewHolder; a null view or
                        // null tag skips the blanking.
                        UserViewHolder holder = (UserViewHolder) view.getTag();
                        if(holder != null){
                            holder.getText().setText("");
                        }
                    }
                    genderEditText.setVisibility(View.VISIBLE);

                    genderIcon.setImageTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_light_gray)));
                }

            }

        });
        genderSpinner.setAdapter(StudioEditProfileFragment.this.genderAdapter);
        // The form starts with no gender selected until updateUserData selects the stored value.
        genderSpinner.setSelection(StudioEditProfileFragment.this.genderAdapter.getPosition(BelsatroValues.BelsatroGender.NO_GENDER_SELECTED));

        //=========================================Birth year Spinner=================================
        birthYearAdapter = new BelsatroAgeAdapter(context);
        birthYearAdapter.setSelectedTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        birthYearAdapter.setTextColors(Color.BLACK, Color.BLACK);
        // Unlike the gender adapter, deselection is turned on for birth years.
        birthYearAdapter.setDeselectionEnabled(true);

        birthYearSpinner.setOnItemSelectedListener(new EditProfileSpinnerSelectionListener(ageEditText, birthYearIcon){
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, int position, long id) {
                super.onItemSelected(adapterView, view, position, id);
                applyTextStyle();
            }
        });
        birthYearSpinner.setAdapter(birthYearAdapter);
        // Starts on the entry the adapter maps to a null year; updateUserData selects the same
        // entry when no birthday is stored.
        birthYearSpinner.setSelection(StudioEditProfileFragment.this.birthYearAdapter.getPosition(null));

        // The city field gets the same text appearance and hint style as the other profile inputs.
        citySearchView.getAutoCompleteText().setTextAppearance(context, R.style.StudioProfileInputTextStyle);
        citySearchView.getAutoCompleteText().setHint(R.string.belsatro_city);

        citySearchView.getAutoCompleteText().addTextChangedListener(new IconTintTextWatcher(cityIcon));
        emailEditText.addTextChangedListener(new IconTintTextWatcher(emailIcon));
        okButton.setOnClickListener(v -> onSaveProfileClick(v));

        userIdText = findViewById(R.id.studio_profile_user_id_text);
        View userIdCard = findViewById(R.id.studio_profile_user_id_card);
        // The user id card is shown only when the setting enables it; its text is filled in
        // updateUserData.
        userIdCard.setVisibility(BelsatroSettings.getBoolean(R.bool.belsatro_profile_user_id_enabled) ? View.VISIBLE : View.GONE);
        shareUserID.setOnClickListener(v -> onUserIdShareClick(v));

        // Runs last because listenToFirebase binds to the view lifecycle owner, which exists once
        // the layout is created.
        listenToFirebase();
        analyticProfileOpen();
    }

    private void analyticProfileOpen(){
        BelsatroAnalytic.event("profile")
                .setAction("open")
                .log();
    }

    /**
     * Collects the names of fields that are both enabled and filled, then logs them as a bracketed
     * comma list. Example: with no image key, a name typed, a gender chosen, no year and a city
     * picked, the data is "[name,gender,city]".
     */
    private void analyticProfileSave(){
        if(studioAppProfile == null) return;

        List<String> registrations = new ArrayList<>();
        if(studioAppProfile.isProfileImageEnabled() && !TextUtils.isEmpty(profileImageKey)){
            registrations.add("image");
        }
        if(studioAppProfile.isNameEnabled() && !TextUtils.isEmpty(nameEditText.getText())) {
            registrations.add("name");
        }

        // A null item or NO_GENDER_SELECTED does not count as a gender.
        BelsatroValues.BelsatroGender genderValueObject = genderAdapter.getItem(genderSpinner.getSelectedItemPosition());
        if (studioAppProfile.isGenderEnabled() && genderValueObject != null
                && genderValueObject != BelsatroValues.BelsatroGender.NO_GENDER_SELECTED) {
            registrations.add("gender");
        }

        int selectedAgeIndex = birthYearSpinner.getSelectedItemPosition();
        // Position 0 is never counted here, and an index outside the adapter's range is skipped
        // before getItem is called.
        if (selectedAgeIndex > 0 && selectedAgeIndex < birthYearAdapter.getCount()) {
            Integer birthYear = birthYearAdapter.getItem(selectedAgeIndex);

            if(studioAppProfile.isAgeEnabled() && birthYear != null) {
                registrations.add("birthyear");
            }
        }

        BelsatroCityLocationData selectedCity = citySearchView.getSelectedCity();

        if(studioAppProfile.isCityEnabled() && selectedCity != null) {
            registrations.add("city");
        }

        BelsatroAnalytic.event("profile")
                .setAction("edit")
                .addData("fields", "[" + TextUtils.join(",", registrations) + "]")
                .log();
    }

    @Override
    public void attachActivity(BelsatroBaseActivity activity) {
        d("attachActivity");
    }

    @Override
    public void updateContent(BelsatroScreenActivity baseActivity, Bundle arguments) {
        BelsatroSDK.getBelsatroAppData(BelsatroSettings.getString(R.string.belsatro_app_key))
            .onData(appData -> {
                if(appData == null) return;

                studioAppProfile = appData.getStudioAppProfile();

                if(studioAppProfile == null) return;

                // Field visibility is applied before the early return on a null profile phase, so
                // it follows the flags even then.
                checkProfileFieldVisibility(studioAppProfile);

                StudioProfilePhase studioProfile = studioAppProfile.getProfile();

                if(studioProfile == null) return;

                // Title
                titleTextView.setText(studioProfile.getTitle());

                // The title is set as plain text, then set again through the HTML helper, which
                // also makes its links clickable.
                BelsatroUtil.text(titleTextView)
                    .html(studioProfile.getTitle())
                    .makeLinksClickable();

                // Description
                BelsatroUtil.text(descriptionTextView)
                    .makeLinksClickable()
                    .html(studioProfile.getDescription());

                // Save Profile Button
                BelsatroUtil.text(okButton).html(BelsatroSettings.getString(R.string.belsatro_save_profile));

                // When the flag is set, the logo opens the profile's link in the browser;
                // otherwise it is hidden.
                if(studioProfile.isPoweredByBelsatro()) {
                    poweredByBelsatroLogo.setOnClickListener(new OnBelsatroContentClick()
                        .setTarget("web").setWebUrl(studioProfile.getPoweredByBelsatroLink())
                        .setOpenInBrowser(true));
                    poweredByBelsatroLogo.setVisibility(View.VISIBLE);
                } else {
                    poweredByBelsatroLogo.setVisibility(View.GONE);
                }

                BelsatroStyle style = studioProfile.getStyle();

                // stylize also creates styleUtilEngine, which applyTextStyle and the spinner
                // listeners need.
                stylize(style);

                articleView.update(studioProfile.getArticle());

                JSONObject customDataObject = appData.getCustomData();
                // The flag is reset on each load, so a value from an earlier load is not kept.
                // Example: resource true and custom data {"is_delete_enabled":false} gives false,
                // and a missing key keeps true.
                isAccountDeleteEnabled = BelsatroSettings.getBoolean(R.bool.belsatro_account_delete_enabled);

                if (customDataObject != null) {
                    isAccountDeleteEnabled = customDataObject.optBoolean("is_delete_enabled", isAccountDeleteEnabled);
                }

                updateToolbarButtons(appData);
                // The stored profile is loaded only after the spinner adapters and the field
                // visibility are in place.
                updateUserData();
                updateConsentData(appData);
            }).load();
    }

    /**
     * Each input card shows only when its profile flag is set. The image card also needs the
     * user-data-save setting, so both must be true for it to appear.
     */
    private void checkProfileFieldVisibility(StudioAppProfile studioAppProfile) {
        if(studioAppProfile == null) return;

        boolean userDataSave = BelsatroSettings.getBoolean(R.bool.belsatro_user_data_save);

        boolean profileImageVisibility = false;

        if(userDataSave && studioAppProfile.isProfileImageEnabled()) {
            profileImageVisibility = true;
        }

        profileImageCard.setVisibility(profileImageVisibility ? View.VISIBLE : View.GONE);
        nameInputLayout.setVisibility(studioAppProfile.isNameEnabled() ? View.VISIBLE : View.GONE);
        genderInputLayout.setVisibility(studioAppProfile.isGenderEnabled() ? View.VISIBLE : View.GONE);
        birthYearInputLayout.setVisibility(studioAppProfile.isAgeEnabled() ? View.VISIBLE : View.GONE);
        cityInputLayout.setVisibility(studioAppProfile.isCityEnabled() ? View.VISIBLE : View.GONE);
        emailInputLayout.setVisibility(studioAppProfile.isEmailEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds up to four buttons in this order: powered-by, delete account, logout and start consent.
     * The powered-by and logout buttons also appear when no profile is loaded; the delete button
     * depends on isAccountDeleteEnabled from updateContent.
     */
    private void updateToolbarButtons(BelsatroAppData appData) {
        StudioProfilePhase profile = studioAppProfile != null ? studioAppProfile.getProfile() : null;

        if(profile == null || profile.isPoweredByBelsatro()) {
            String defaultLinkValue = BelsatroSettings.getString(R.string.belsatro_powered_by_belsatro_link);

            // Without a profile the link comes from the default resource string.
            String pbaUrl = profile != null ? profile.getPoweredByBelsatroLink() : defaultLinkValue;

            addTopRightButton(
                BelsatroButtonConfig.create(POWERED_BY_BELSATRO)
                    .setText(BelsatroSettings.getString(R.string.belsatro_dot_com))
                    .setHideTextInToolbar(true)
                    .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_belsatro_logo)
                    .setIconTint(Color.BLACK)
                    .setOnClickListener(new OnBelsatroContentClick()
                        .setTarget("web")
                        .setWebUrl(pbaUrl)
                        .setOpenInBrowser(true))
            );
        }

        if(isAccountDeleteEnabled) {
            addTopRightButton(
                BelsatroButtonConfig.create(DELETE_ACCOUNT)
                    .setText(BelsatroSettings.getString(R.string.belsatro_delete_account))
                    .setHideTextInToolbar(true)
                    .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_unvote)
                    .setIconTint(Color.BLACK)
                    .setOnClickListener(this::onDeleteAccountClick)
            );
        }

        if(studioAppProfile == null || studioAppProfile.isLogoutEnabled()) {
            addTopRightButton(
                BelsatroButtonConfig.create(LOGOUT)
                    .setText(BelsatroSettings.getString(R.string.belsatro_logout))
                    .setHideTextInToolbar(true)
                    .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_logout)
                    .setIconTint(Color.BLACK)
                    .setOnClickListener(this::onLogoutClick)
            );
        }

        ConsentSettingsData consentSettings = appData.getConsent();

        if(consentSettings != null) {
            BelsatroConsentData startConsent = consentSettings.getStartConsent();

            if(startConsent != null) {
                addTopRightButton(
                    BelsatroButtonConfig.create(START_CONSENT)
                        .setText(startConsent.getTitle())
                        .setHideTextInToolbar(true)
                        .setIconTint(Color.BLACK)
                        .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_list)
                        .setOnClickListener(
                            OnBelsatroContentClick.internalUrl("belsatro://consent/" + startConsent.getKey()))
                );
            }
        }
    }

    /**
     * Shares the localized label and the shown user id on two lines through the internal share
     * URL.
     */
    private void onUserIdShareClick(View v) {
        String message = BelsatroSettings.getString(R.string.belsatro_user_id) + "\n" + userIdText.getText().toString();

        OnBelsatroContentClick.internalUrl("belsatro://share/")
            .setShareText(message)
            .openContent();
    }

    private void onLogoutClick(View button) {
        // Clears the Belsatro session first, then Firebase auth, and then closes the screen.
        BelsatroSettings.user().logout();

        FirebaseAuth.getInstance().signOut();

        d("Logout");

        finish();
    }

    /**
     * First step of account deletion. It registers this fragment for the re-authentication result,
     * builds the re-auth intent, enters the loading phase and starts the activity. With no
     * activity or no intent it shows a generic error toast and does not enter the loading phase.
     * deleteBelsatroUser also calls it with a null view, which is not used.
     */
    private void onDeleteAccountClick(View button) {
        BelsatroBaseActivity activity = getBaseActivity();

        if(activity != null) {
            activity.addActivityResultListener(
                RE_AUTH_REQUEST_CODE,
                this
            );

            OnBelsatroContentClick contentClick = OnBelsatroContentClick.internalUrl("belsatro://re-auth");

            Intent intent = contentClick.makeBelsatroContentIntent(activity, false);

            if(intent != null) {
                // The loading phase lasts until onHandleActivityResult or deleteBelsatroUser calls
                // startContentPhase.
                startLoadingPhase();

                ActivityCompat.startActivityForResult(activity, intent, RE_AUTH_REQUEST_CODE, null);
            } else {
                Toast.makeText(activity, R.string.belsatro_generic_error, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(BelsatroSettings.getContext(), R.string.belsatro_generic_error, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Clears and rebuilds the checkbox views so repeated loads do not stack duplicates. The
     * register consent comes first, then each of its sub-consents in order; saveConsents later
     * reads these views back.
     */
    private void updateConsentData(BelsatroAppData appData) {
        if(appData.getConsent() != null) {
            BelsatroConsentData consentData = appData.getConsent().getRegisterConsent();
            consentLayout.removeAllViews();

            if(consentData != null){
                consentLayout.setVisibility(View.VISIBLE);

                consentLayout.addView(makeConsentCheckboxView(consentData));

                for(BelsatroSubConsentData subConsentData : consentData.getSubConsents()) {
                    consentLayout.addView(makeConsentCheckboxView(subConsentData));
                }
            }
        } else {
            consentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each checkbox is tagged with the "profile" UI location before its consent is attached.
     */
    private View makeConsentCheckboxView(BelsatroConsentInterface consent) {
        Context context = consentLayout.getContext();

        BelsatroConsentCheckboxView checkboxView = new BelsatroConsentCheckboxView(context);
        checkboxView.setUiLocation("profile");
        checkboxView.setConsent(consent);

        return checkboxView;
    }

    /**
     * Reads the stored profile in a Realm transaction and copies it out of Realm, so onResult can
     * use it outside the transaction. It then fills each input from it. Nothing changes when no
     * profile exists.
     */
    private void updateUserData() {
        BelsatroRealmHelper.read(realm -> {
            BelsatroMyProfile myProfile = BelsatroMyProfile.getMyProfile(realm, BelsatroSettings.user().getMyUserKey());

            if(myProfile != null) {
                return realm.copyFromRealm(myProfile);
            }

            return null;
        }).onResult(myProfile -> {
            if(myProfile == null) return;

            BelsatroImageData image = myProfile.getImage();

            if(image != null) {
                // Without an image, profileImageKey keeps its earlier value.
                profileImageKey = image.getKey();
            }

            myProfile.getImageChooser()
                .setDefaultResource(R.drawable.belsatro_ic_profile_grey)
                .to(profileImageView);

            String fullName = myProfile.getFullName();

            // An empty name is replaced with a generated username, which the next save stores when
            // the name field is enabled.
            if(CTextUtils.isEmpty(fullName)) {
                fullName = BelsatroSettings.user().generateRandomUsername();
            }

            nameEditText.setText(fullName);

            // The stored gender string is mapped to the enum before its adapter position is looked
            // up.
            final BelsatroValues.BelsatroGender gender = BelsatroValues.BelsatroGender.getGender(myProfile.getGender());

            genderSpinner.setSelection(genderAdapter.getPosition(gender));

            Date birthday = myProfile.getYearOfBirth();

            // Only the year of the stored date is used. Example: a date in 1990 selects the 1990
            // entry.
            if (birthday != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birthday);

                int year = calendar.get(Calendar.YEAR);
                birthYearSpinner.setSelection(birthYearAdapter.getPosition(year));
            } else {
                birthYearSpinner.setSelection(birthYearAdapter.getPosition(null));
            }

            BelsatroCityLocationData city = myProfile.getCity();

            // With no stored city, the search view keeps whatever it already shows.
            if(city != null) {
                citySearchView.setSelectedCity(city);
            }

            emailEditText.setEnabled(true);

            // The email shown falls back to the Firebase account's email when the profile has
            // none.
            updateEmail(myProfile);

            userIdText.setText(myProfile.getKey());
        }).runTransactionAsync();
    }

    /**
     * Walks the view tree recursively: image views get a color filter, groups are descended into,
     * and other views tagged "divider" get the color as background. The argument must be a
     * ViewGroup, since it is cast without a check. A group tagged "divider" is descended into
     * rather than colored.
     */
    private void applyColorsOnIconsAndBar(int primaryColor, View view) {
        if(view == null) return;

        final ViewGroup parent = (ViewGroup) view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof AppCompatImageView) {
                // child is an ImageView
                ((AppCompatImageView) child).setColorFilter(primaryColor);
            } else if (child instanceof ViewGroup) {
                // child is a ViewGroup
                applyColorsOnIconsAndBar(primaryColor, child);
            } else if (child.getTag() != null && CTextUtils.isSame("divider", child.getTag().toString())) {
                child.setBackgroundColor(primaryColor);
            }
        }
    }

    /**
     * Applies the style's font, looked up from the app's normal font key, and its text color to
     * every text view under rootView.
     */
    private void applyTextStyle() {
        if(styleUtilEngine == null) return;

        String fontKey = styleUtilEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

        int textColor = styleUtilEngine.getTextColor(Color.BLACK);

        BelsatroFontUtil.getInstance().setGroupFont(rootView, fontKey);
        BelsatroUtil.text().setViewGroupTextColor(rootView, textColor, false, null);
    }

    /**
     * Builds the style engine and derives the colors: primary defaults to green, text to black and
     * background to white. The image button's ripple uses the engine's primary color. Raw hex
     * values in the style then override background and primary for the rest of the method. Icons,
     * dividers and the logo use the text color.
     */
    private void stylize(BelsatroStyle style) {
        if(style == null) return;

        styleUtilEngine = BelsatroUtil.style(style);

        int color = styleUtilEngine.getPrimaryColor(Color.GREEN);
        int textColor = styleUtilEngine.getTextColor(Color.BLACK);
        int backgroundColor = styleUtilEngine.getBackgroundColor(Color.WHITE);

        BelsatroUtil.view(selectImageLayout)
            .setupRippleBackground(Color.TRANSPARENT, color, color, 1);

        if(style.getBgColor() != null) {
            backgroundColor = BelsatroUtil.color().hexToColor(style.getBgColor());
        }

        if(style.getPrimaryColor() != null) {
            color = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
        }

        applyTextStyle();
        applyColorsOnIconsAndBar(textColor, inputLayout);
        poweredByBelsatroLogo.setBackgroundTintList(ColorStateList.valueOf(textColor));

        if(rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }

        if(okButton != null) {
            // The save button is made visible only here, once a style is present.
            okButton.setVisibility(View.VISIBLE);
            // Label and ripple use the contrast color of the primary color so the text stays
            // readable on the button.
            okButton.setTextColor(BelsatroUtil.color().getContrastColor(color));
            BelsatroUtil.view(okButton)
                .setupRippleBackground(color, BelsatroUtil.color().getContrastColor(color), Color.BLACK);
        }

        if (okButtonLoadingSpinner != null) {
            // The loading spinner is tinted from the background color, not the primary color.
            BelsatroUtil.color().setupSpinnerColor(okButtonLoadingSpinner, backgroundColor);

        }
    }

    /**
     * Uses the stored email, or the current Firebase user's email when the stored one is empty; if
     * neither exists the field is set to null.
     */
    private void updateEmail(BelsatroMyProfile myProfile) {
        String email = myProfile.getEmail();

        if(CTextUtils.isEmpty(email)) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if(firebaseUser != null) {
                email = firebaseUser.getEmail();
            }
        }

        emailEditText.setText(email);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onDestroyView, so picks are only delivered while this view
        // exists.
        BelsatroSettings.image().addImagePickListener(6005, selectImageListener);
    }

    @Override
    public void onDestroyView() {
        BelsatroSettings.image().removeImagePickListener(6005, selectImageListener);

        super.onDestroyView();
    }

    /**
     * Drops the result listener, then saves the form if the user is still logged in, so leaving
     * the screen keeps edits. onLogoutClick calls logout() before finish(), ahead of this check.
     */
    @Override
    public void onDestroy() {
        BelsatroBaseActivity activity = getBaseActivity();

        if(activity != null) {
            activity.removeActivityResultListener(RE_AUTH_REQUEST_CODE);
        }

        if(BelsatroSettings.user().isLoggedIn()) {
            onSaveProfileClick(null);
        }

        super.onDestroy();
    }

    /**
     * The key is stored first, so a save picks it up even before the image has loaded. An empty
     * key, or a key with no image data, shows the placeholder drawable.
     */
    private void updateProfileImage(String imageKey) {
        this.profileImageKey = imageKey;

        if(CTextUtils.isEmpty(imageKey)) {
            profileImageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
        } else {
            BelsatroSDK.getImage(imageKey).onData(imageData -> {
                if(imageData != null) {
                    imageData.getImageChooser()
                        .setDefaultResource(R.drawable.belsatro_ic_profile_grey)
                        .to(profileImageView);
                } else {
                    profileImageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
                }
            }).load();
        }
    }

    /**
     * Reads every widget value on the calling thread into final locals, because the transaction
     * below runs asynchronously. It then writes the enabled fields and the consents in one
     * transaction. On success it pushes the update and goes back; on error it only leaves the
     * loading state.
     */
    private void onSaveProfileClick(View button) {
        if(studioAppProfile == null) return;

        setIsLoadingRequest(true);

        final String email = emailEditText.getText().toString();
        final String name = nameEditText.getText().toString();

        final String gender;

        int selectedGenderIndex = genderSpinner.getSelectedItemPosition();

        // With no selection the index is -1, gender stays null, and the stored gender is left
        // unchanged.
        if (selectedGenderIndex >= 0 && selectedGenderIndex < genderAdapter.getCount()) {
            // A null adapter item is treated as NO_GENDER_SELECTED, so its value is what gets
            // saved.
            BelsatroValues.BelsatroGender genderValueObject = Objects.requireNonNullElse(genderAdapter.getItem(selectedGenderIndex), BelsatroValues.BelsatroGender.NO_GENDER_SELECTED);
            gender = genderValueObject.value;
        } else {
            gender = null;
        }

        final String birthYear;

        int selectedAgeIndex = birthYearSpinner.getSelectedItemPosition();

        if (selectedAgeIndex >= 0 && selectedAgeIndex < birthYearAdapter.getCount()) {
            Integer birthYearValue = birthYearAdapter.getItem(selectedAgeIndex);
            
            if(birthYearValue != null) {
                // Only the year is replaced in the current date before formatting. Example: 1990
                // becomes today's month and day in 1990, in the service's birthday format.
                TimeUtilEngine timeUtil = new TimeUtilEngine();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, birthYearValue);
                birthYear = timeUtil.formatServiceBirthday(calendar.getTime());
            } else {
                birthYear = null;
            }
        } else {
            birthYear = null;
        }

        BelsatroCityLocationData selectedCity = citySearchView.getSelectedCity();

        // Text typed without picking a city marks the field with an error, but the save still goes
        // on and clears the city below.
        if (selectedCity == null && !TextUtils.isEmpty(citySearchView.getAutoCompleteText().getText().toString())) {
            citySearchView.getAutoCompleteText().setError(BelsatroSettings.getString(R.string.belsatro_generic_error));
        }

        BelsatroRealmHelper.transaction(realm -> {
            // Checked again because the transaction runs later, off the calling thread.
            if(studioAppProfile == null) return;
            
            BelsatroMyProfile myProfile = BelsatroMyProfile.getMyProfile(realm, BelsatroSettings.user().getMyUserKey());

            if(myProfile == null) return;

            // The email is written whatever the email flag says.
            myProfile.setEmail(email);

            if(studioAppProfile.isProfileImageEnabled()) {
                // The image is looked up by the current key, so a cleared key replaces the stored
                // image with whatever getImage returns for it.
                BelsatroImageData profileImageData = BelsatroImageData.getImage(realm, profileImageKey);
                myProfile.setImage(profileImageData);
            }

            if(studioAppProfile.isNameEnabled()) {
                myProfile.setFullName(name);
                BelsatroSettings.user().setFullName(name);
            }

            // Gender is written only when known; the birth year is written whenever the field is
            // enabled, so a null year clears it.
            if (gender != null && studioAppProfile.isGenderEnabled()) {
                myProfile.setGender(gender);
            }

            if (studioAppProfile.isAgeEnabled()) {
                myProfile.setYearOfBirth(birthYear);
            }

            if(studioAppProfile.isCityEnabled()) {
                if(selectedCity != null) {
                    // The city is stored in Realm first, and the managed copy is linked to the
                    // profile.
                    myProfile.setCity(realm.copyToRealmOrUpdate(selectedCity));
                } else {
                    myProfile.setCity(null);
                }
            }

            // Consents are saved in the same transaction, so they commit or fail together with the
            // profile.
            saveConsents(realm);

            realm.copyToRealmOrUpdate(myProfile);
        }).onSuccess(() -> {
            // The loading state stays on here; postProfileUpdate clears it once the server request
            // ends.
            postProfileUpdate();

            analyticProfileSave();

            BelsatroUtil.text().hideKeyboard(okButton);
            
            pressBack();
        }).onError(error -> {
            setIsLoadingRequest(false);
        }).runTransactionAsync();
    }

    /**
     * Pushes the profile to Firebase and then sends the update request. The loading state is
     * cleared once the request ends, whether or not it succeeded.
     */
    private void postProfileUpdate() {
        BelsatroSettings.user().updateMyProfileToFirebase();

        new UpdateProfile()
            .setOnAfterRequestListener(success -> {
                setIsLoadingRequest(false);
            })
            .runRequest();
    }

    /**
     * Goes through the checkbox views built by updateConsentData and skips other views and those
     * with no consent. Each one is saved with its checked state inside the caller's transaction.
     * An unchecked consent required for "images" also starts deleteImages.
     */
    private void saveConsents(Realm realm) {
        for(int viewPosition = 0; viewPosition < consentLayout.getChildCount(); viewPosition++) {
            View view = consentLayout.getChildAt(viewPosition);

            if(!(view instanceof BelsatroConsentCheckboxView)) continue;

            BelsatroConsentCheckboxView checkbox = (BelsatroConsentCheckboxView) view;

            BelsatroConsentInterface consent = checkbox.getConsentData();

            if(consent == null) continue;

            boolean isConsent = checkbox.isChecked();

            BelsatroSettings.consent().saveConsentInTransaction(consent, isConsent,false, realm);

            d("saveConsent() Consent[%s] isConsent[%s]", consent.getTitle(), isConsent);

            // Example: unchecking a consent whose requirement is "images" starts one DeleteImage
            // request per image of the user.
            if("images".equals(consent.getRequirementFor()) && !isConsent) {
                deleteImages();
            }
        }

    }

    /**
     * Does nothing without a user key. Otherwise it reads the user's image list in its own async
     * transaction and sends a DeleteImage request for each image key.
     */
    private void deleteImages() {
        String myUserKey = BelsatroSettings.user().getMyUserKey();

        if (CTextUtils.isEmpty(myUserKey)) return;

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageList imageList = BelsatroImageList.getImageList(realm, myUserKey);

            if (imageList == null) return null;

            // The list is copied out of Realm with its set, so the images can still be iterated in
            // onResult, which runs outside this transaction.
            RealmSet<BelsatroImageData> imageRealmSet = realm.copyFromRealm(imageList).getImages();

            if (imageRealmSet != null) return new ArrayList<>(imageRealmSet);

            return null;
        }).onResult(imageDataList -> {
            if (imageDataList == null) return;

            for (BelsatroImageData imageData : imageDataList) {
                new DeleteImage(imageData.getImageKey()).runRequest();
            }
        }).runTransactionAsync();
    }

    /**
     * Toggles the input and button enabled states and swaps the button label for the spinner. The
     * label is kept in a view tag so it can be restored later. An empty label is not cached, so a
     * later restore uses the last non-empty one.
     */
    private void setIsLoadingRequest(boolean isLoading) {
        profileImageCard.setEnabled(!isLoading);
        nameEditText.setEnabled(!isLoading);
        genderSpinner.setEnabled(!isLoading);
        birthYearSpinner.setEnabled(!isLoading);
        emailEditText.setEnabled(!isLoading);
        okButton.setEnabled(!isLoading);

        if(isLoading) {
            CharSequence buttonText = okButton.getText();

            if(!TextUtils.isEmpty(buttonText)) {
                okButton.setTag(R.id.studio_profile_cached_text, buttonText.toString());
            }

            okButton.setText("");
        } else {
            Object okButtonCachedText = okButton.getTag(R.id.studio_profile_cached_text);

            if(okButtonCachedText != null) {
                okButton.setText(okButtonCachedText.toString());
            }
        }

        okButtonLoadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the re-auth result. On OK it force-refreshes the Firebase token and passes it to
     * deleteAccount, or passes null when no Firebase user exists. A canceled result or any other
     * request code ends the loading phase.
     */
    @Override
    public void onHandleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        d("onHandleActivityResult: request[%s] result[%s]", requestCode, resultCode);

        switch (requestCode) {
            case RE_AUTH_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    if(firebaseUser != null) {
                        // Passing true forces a fresh token rather than a cached one.
                        firebaseUser.getIdToken(true).addOnCompleteListener(completeTask -> {
                            if (completeTask.isSuccessful()) {

                                String token = (completeTask.getResult()).getToken();

                                d("FirebaseUser[%s] token received", firebaseUser.getUid());

                                deleteAccount(token);
                            } else {
                                // On a token error a toast is shown and the content phase is
                                // restored.
                                e(completeTask.getException(), "Error getting firebase user token");

                                startContentPhase();

                                FragmentActivity activity = getActivity();

                                if(activity != null) {
                                    Toast.makeText(activity, R.string.belsatro_generic_error, Toast.LENGTH_LONG)
                                        .show();
                                }
                            }
                        });
                    } else {
                        deleteAccount(null);
                    }
                } else {
                    startContentPhase();
                }
                break;
            default:
                startContentPhase();
                break;
        }
    }

    /**
     * Receives the token from onHandleActivityResult, or null when no Firebase user was signed in.
     */
    private void deleteAccount(String token) {
        if(userConnection != null) {
            // Firebase-side data is deleted first. The Belsatro user is deleted next whatever the
            // Firebase result was.
            userConnection.deleteInFirebase(result -> {
                i("User firebase data deletion result: %s", result);

                deleteBelsatroUser(token);
            });
        } else {
            deleteBelsatroUser(token);
        }
    }

    /**
     * Sends the delete request with the token. On an error caused by old credentials it restarts
     * the re-auth flow. On success it logs out of both sessions. In every case the content phase
     * is restored when the request ends.
     */
    private void deleteBelsatroUser(String token) {
        DeleteUser request = new DeleteUser(token);
        request.setOnErrorListener(errorCode -> {
                if(request.isCredentialsOld()) {
                    onDeleteAccountClick(null);
                }
            })
            .setOnAfterRequestListener(success -> {
                if(success) {
                    BelsatroSettings.user().logout();
                    FirebaseAuth.getInstance().signOut();
                }

                startContentPhase();
            }).runRequest();
    }

    /**
     * Uses request id 6005, the same id under which selectImageListener is registered in onResume.
     */
    private View.OnClickListener onProfileImageClick() {
        return new OnBelsatroContentClick()
                .setImageRequestID(6005)
                .setEmptyAllowed(true);
    }

    /**
     * Starts a live profile connection only when the config provides a Firebase connection and a
     * non-empty user id; otherwise userConnection stays null. Each update reloads the screen
     * through updateContent, and the connection is bound to the view lifecycle owner.
     */
    private void listenToFirebase() {
        FirebaseConnectionInterface firebaseConnectionInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        String firebaseUserId = null;

        if(firebaseConnectionInterface != null) {
            firebaseUserId = firebaseConnectionInterface.getFirebaseUserID();
        }

        if(CTextUtils.isEmpty(firebaseUserId)) return;

        userConnection = UserMyProfileFirebaseConnection.init(firebaseUserId);

        userConnection.setOnUpdate(() -> {
            d("userConnectionUpdate ready");
            updateContent();
        });

        userConnection.startConnection(getViewLifecycleOwner());
    }
}
