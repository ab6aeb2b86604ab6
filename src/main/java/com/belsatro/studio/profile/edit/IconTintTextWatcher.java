/*
 * A TextWatcher that re-tints one icon after every edit, based only on whether the field is now
 * empty.
 */
package com.belsatro.studio.profile.edit;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.android.R;

/**
 * Tints the icon of a profile input: dark while the field has text, light grey while it is empty.
 */
public class IconTintTextWatcher implements TextWatcher {

    private final ImageView icon;

    public IconTintTextWatcher(ImageView icon) {
        this.icon = icon;
    }

    /**
     * Only the final text matters, so the two earlier callbacks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // TextUtils.isEmpty is true for null or a length of 0, so clearing the field goes back to
        // light grey and typing "a" gives black.
        int color = TextUtils.isEmpty(s) ? R.color.belsatro_light_gray : R.color.belsatro_black;
        icon.setImageTintList(ColorStateList.valueOf(BelsatroSettings.getColor(color)));
    }
}
