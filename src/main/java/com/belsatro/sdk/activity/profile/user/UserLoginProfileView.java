/*
 * A tappable profile header that shows the user's avatar and full name and opens the studio
 * profile screen when clicked. init inflates the layout, registers profileListener for user
 * updates and then calls loadProfile, so both the first fetch and later user changes arrive in
 * onProfileLoaded. An absent or anonymous profile gets a sign-in label and a grey icon. A real
 * profile gets its image and name, recolours the name from the parent style, and asynchronously
 * shows or hides the name according to the app's studio profile setting. setOnDestroy unregisters
 * the update listener.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class UserLoginProfileView extends BelsatroLifecycleFrameLayout {

    public BelsatroModifiableImageView imageView;
    public TextView nameView;

    public BelsatroStyle style;

    public UserLoginProfileView(Context context) {
        super(context);
        init();
    }

    public final void updateNameVisibility() {
        // App data is read inside an async transaction. If the app data or its studio profile is
        // missing, the method returns and the name keeps its current visibility. The change is
        // posted to the UI thread because the view may only be touched there.
        BelsatroRealmHelper.transaction(realm -> {
            final BelsatroAppData appData = BelsatroAppData.getAppData(realm, BelsatroSettings.getString(R.string.belsatro_app_key));
            if (appData == null) return;
            if (appData.getStudioAppProfile() == null) return;

            final boolean nameVisible = appData.getStudioAppProfile().isNameEnabled();
            BelsatroWorkService.runOnUiThread(() -> nameView.setVisibility(nameVisible ? VISIBLE : GONE));
        }).runTransactionAsync();
    }

    public final void onProfileClick(View v) {
        new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").openContent();
    }

    /**
     * Held in a field so that init and setOnDestroy pass the same listener object when registering
     * and removing it.
     */
    public final BelsatroResultListener<BelsatroMyProfile> profileListener = this::onProfileLoaded;

    public final void onProfileLoaded(@Nullable BelsatroMyProfile data) {
        // This path skips applyTextColor and updateNameVisibility, so the name keeps whatever
        // colour and visibility it already had.
        if (data == null || data.isAnonymous()) {
            nameView.setText(R.string.belsatro_sign_in);
            imageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
            return;
        }

        data.getImageChooser()
                .setDefaultResource(R.drawable.belsatro_ic_profile_grey)
                .to(imageView);
        nameView.setText(data.getFullName());
        applyTextColor();
        updateNameVisibility();
    }

    public final void loadProfile() {
        // Returns without loading if init has not yet found both views.
        if (nameView == null) return;
        if (imageView == null) return;
        // The result goes straight to onProfileLoaded rather than through profileListener; both
        // end in the same handler.
        BelsatroSDK.getMyProfile()
                .onData(this::onProfileLoaded)
                .load();
    }

    public final void applyTextColor() {
        // With no style, the name keeps the colour from the layout. setParentStyle supplies the
        // style and reapplies it.
        if (style == null) return;

        final String color = style.getTextColor();
        final String bgColor = style.getBgColor();
        final String primaryColor = style.getPrimaryColor();
        final int textColor;
        // Colour precedence is the text colour, then the primary colour, then a contrast colour
        // derived from the background, then black. For example, empty text and primary colours
        // with a background of "#FFFFFF" give the contrast colour of white.
        if (CTextUtils.isEmpty(color)) {
            if (!CTextUtils.isEmpty(primaryColor))
                textColor = BelsatroUtil.color().hexToColor(primaryColor);
            else if (!CTextUtils.isEmpty(bgColor))
                textColor = BelsatroUtil.color().getContrastColor(BelsatroUtil.color().hexToColor(bgColor));
            else
                textColor = Color.BLACK;
        } else {
            textColor = BelsatroUtil.color().hexToColor(color);
        }

        BelsatroUtil.text(nameView).textColor(textColor);
    }

    public final void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_user_login_profile_view, this, true);

        imageView = findViewById(R.id.belsatro_user_view_image);
        imageView.setImageModifiers(1);

        nameView = findViewById(R.id.belsatro_user_view_text);

        setBackgroundResource(R.drawable.transparent_button_black);
        setClickable(true);
        setOnClickListener(this::onProfileClick);

        BelsatroSettings.user().onUserUpdate(profileListener);

        loadProfile();
    }

    @Override
    public void setOnDestroy(Runnable onDestroy) {
        // The listener is removed before the parent's destroy handling, so user updates no longer
        // reach this view.
        BelsatroSettings.user().removeOnUserUpdateListener(profileListener);
        super.setOnDestroy(onDestroy);
    }

    public void setParentStyle(BelsatroStyle style) {
        this.style = style;
        applyTextColor();
    }
}
