/*
 * Renders one consent as a clickable row with an HTML title, an optional collapsible HTML
 * description and a checkbox. setConsent fills the views from a BelsatroConsentInterface and
 * applies its style. It then reads any saved user choice for the consent key from Realm
 * asynchronously, and that choice overrides the default selection. setUiLocation must be called
 * before setConsent, because setStyle reads uiLocation while applying the style modifier.
 */
package com.belsatro.sdk.activity.consent;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmFinder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroConsentCheckboxView extends RelativeLayout {

    /**
     * Values for setUiLocation; each is matched as a substring of the style modifier.
     */
    public static final String UI_LOCATION_PROFILE = "profile";
    public static final String UI_LOCATION_SIGN_UP = "signup";

    private TextView titleText;
    private TextView descriptionText;
    private CheckBox checkBox;
    private ImageView arrowImage;

    private String uiLocation;

    private BelsatroConsentInterface consentData;

    public BelsatroConsentCheckboxView(Context context) {
        super(context);
        init(context);
    }

    public BelsatroConsentCheckboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroConsentCheckboxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.belsatro_consent_checkbox_layout, this, true);

        setClipChildren(false);
        setClipToPadding(false);

        titleText = findViewById(R.id.belsatro_consent_checkbox_title_text);

        setBackgroundResource(R.drawable.transparent_button_black);
        // Animates the description showing and hiding when the row is clicked.
        setLayoutTransition(new LayoutTransition());
        setFocusable(true);
        setClickable(true);
        setOnClickListener(this::onBackgroundClick);

        arrowImage = findViewById(R.id.belsatro_consent_checkbox_arrow_image);
        descriptionText = findViewById(R.id.belsatro_consent_checkbox_description_text);

        checkBox = findViewById(R.id.belsatro_consent_checkbox_checkbox);
    }

    /**
     * The arrow's visibility picks the mode. Example: with the arrow shown and the description
     * visible, the description becomes GONE and the arrow turns back to 0 degrees; a second click
     * shows it and turns the arrow to 180. Without an arrow, a click flips the checkbox instead.
     */
    private void onBackgroundClick(View view) {
        if (arrowImage.getVisibility() == VISIBLE) {
            boolean visible = descriptionText.getVisibility() == VISIBLE;
            descriptionText.setVisibility(visible ? GONE : VISIBLE);
            arrowImage.setRotation(visible ? 0 : 180);

        } else {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    public BelsatroConsentInterface getConsentData() {
        return consentData;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setConsent(BelsatroConsentInterface data) {
        this.consentData = data;

        // Null clears the texts and unchecks the box, but leaves the arrow and description
        // visibility as they were.
        if (data == null) {
            titleText.setText(null);
            descriptionText.setText(null);
            checkBox.setChecked(false);
            return;
        }

        BelsatroUtil.text(titleText).html(data.getTitle());
        String description = data.getDescription();
        BelsatroUtil.text(descriptionText).html(description);

        // The arrow appears only for a non-empty description, which also decides what a row click
        // does.
        arrowImage.setVisibility(CTextUtils.isEmpty(description) ? GONE : VISIBLE);
        // The default selection applies first; updateFromSavedConsent may overwrite it later.
        checkBox.setChecked(data.isDefaultSelected());
        setStyle(data.getStyle());
        updateFromSavedConsent(data.getKey());
    }

    public void setUiLocation(String location) {
        this.uiLocation = location;
    }

    /**
     * A null style leaves the checkbox tint and visibilities untouched.
     */
    private void setStyle(BelsatroStyle style) {
        if (style == null) return;

        String primaryColor = style.getPrimaryColor();
        if (!CTextUtils.isEmpty(primaryColor)) {
            int color = BelsatroUtil.color().hexToColor(primaryColor);
            checkBox.setButtonTintList(ColorStateList.valueOf(color));
        }

        String modifier = style.getModifier();
        if (!CTextUtils.isEmpty(modifier)) {
            // The rules run in order, so the location check wins. Example: modifier "fixed signup"
            // with uiLocation "profile" first shows the description, then hides both description
            // and arrow because "profile" is not in the modifier.
            if (modifier.contains("fixed")) {
                arrowImage.setVisibility(GONE);
                descriptionText.setVisibility(VISIBLE);
            }
            if (uiLocation != null && !modifier.contains(uiLocation)) {
                descriptionText.setVisibility(GONE);
                arrowImage.setVisibility(GONE);
            }
        }
    }

    private void updateFromSavedConsent(String consentKey) {
        // Remembers which consent started this read. If setConsent is called again before the read
        // finishes, the reference check below drops the stale result.
        final BelsatroConsentInterface requestedConsent = this.consentData;
        BelsatroRealmHelper.read(realm -> {
            BelsatroUserConsentData consentData =
                    RealmFinder.find(realm, BelsatroUserConsentData.class, "consentKey", consentKey);
            // No saved record yields null, which keeps the default selection.
            if (consentData == null) return null;

            return consentData.isConsent();
        })
        .onResult(consent -> {
            if (consent != null && this.consentData == requestedConsent) {
                checkBox.setChecked(consent);
            }
        })
        .runTransactionAsync();
    }
}
