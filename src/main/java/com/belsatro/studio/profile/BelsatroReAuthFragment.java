package com.belsatro.studio.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.studio.android.R;

/**
 * belsatro://re-auth: the user signs in again before the account is deleted. The activity ends
 * with RESULT_OK only when the fresh login is the same user; otherwise it stays cancelled.
 */
public class BelsatroReAuthFragment extends StudioSignUpFragment {

    /**
     * The user whose account is to be deleted.
     */
    private String userKey;

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        super.onLayoutCreated(layout, savedInstanceState);

        userKey = BelsatroSettings.user().getMyUserKey();

        TextView titleTextView = findViewById(R.id.studio_sign_up_title_text_view);
        titleTextView.setText(R.string.studio_re_auth_title);
        hideNameInput();
    }

    @Override
    protected void onLoggedIn() {
        Activity activity = getActivity();
        if (activity == null) return;

        if (CTextUtils.isSame(userKey, BelsatroSettings.user().getMyUserKey())) {
            activity.setResult(Activity.RESULT_OK);
            finish();
        } else {
            w("Re-auth as another user[%s]", BelsatroSettings.user().getMyUserKey());
            Toast.makeText(activity, R.string.belsatro_generic_error, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
