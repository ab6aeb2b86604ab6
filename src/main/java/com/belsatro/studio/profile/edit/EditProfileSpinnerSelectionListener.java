package com.belsatro.studio.profile.edit;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.android.R;

/**
 * Selection listener of a profile spinner. While the empty (null) entry is selected the hint
 * EditText shows in place of the spinner text and the icon is light grey; a chosen value hides the
 * hint and tints the icon dark.
 */
public class EditProfileSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    private final EditText hintEditText;
    private final ImageView icon;

    public EditProfileSpinnerSelectionListener(EditText hintEditText, ImageView icon) {
        this.hintEditText = hintEditText;
        this.icon = icon;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        showHint(adapterView.getItemAtPosition(position) == null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        showHint(true);
    }

    private void showHint(boolean isEmpty) {
        hintEditText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        int color = isEmpty ? R.color.belsatro_light_gray : R.color.belsatro_black;
        icon.setImageTintList(ColorStateList.valueOf(BelsatroSettings.getColor(color)));
    }
}
