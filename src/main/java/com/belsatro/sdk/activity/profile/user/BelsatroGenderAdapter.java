/*
 * Offers every BelsatroGender value, in declaration order, to the profile spinner, labels each
 * with a string from the settings, and marks NO_GENDER_SELECTED as the entry for no selection.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroValues;

import java.util.Arrays;

/**
 * Gender choices of the profile, NO_GENDER_SELECTED first.
 */
public class BelsatroGenderAdapter extends UserSpinnerAdapter<BelsatroValues.BelsatroGender> {

    public BelsatroGenderAdapter(Context context) {
        super(context, Arrays.asList(BelsatroValues.BelsatroGender.values()));
    }

    @Override
    protected String getItemText(BelsatroValues.BelsatroGender gender) {
        switch (gender) {
            case MALE:
                return BelsatroSettings.getString(R.string.belsatro_gender_male);
            case FEMALE:
                return BelsatroSettings.getString(R.string.belsatro_gender_female);
            case OTHER:
                return BelsatroSettings.getString(R.string.belsatro_gender_other);
            // Any value not matched above, NO_GENDER_SELECTED included, falls back to the
            // not-selected text; a null gender would throw a NullPointerException at the switch
            // instead.
            default:
                return BelsatroSettings.getString(R.string.belsatro_gender_not_selected);
        }
    }

    @Override
    protected boolean isNoSelection(BelsatroValues.BelsatroGender gender) {
        return gender == BelsatroValues.BelsatroGender.NO_GENDER_SELECTED;
    }
}
