/*
 * A sign-in form that reads a user ID and an optional name, builds a provider registration payload
 * and passes both to the SDK's provider login. While the call runs, setIsLoading locks the form
 * and swaps the button for a spinner, and both listener callbacks undo it. The layout fields are
 * bound in onLayoutCreated, so a subclass must call super there before it touches them, as the
 * re-auth screen does before hideNameInput. onLoggedIn is the hook that decides what a successful
 * login does.
 */
package com.belsatro.studio.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.studio.android.R;

/**
 * Profile screen of an anonymous or logged out user: signs in (or up) with the app's login
 * provider under the given user ID, optionally with a name. A successful login closes the screen.
 */
public class StudioSignUpFragment extends BelsatroContentFragment {

    /**
     * These views are null until onLayoutCreated has run, so hideNameInput and setIsLoading must
     * not be called earlier.
     */
    private EditText userIdEditText;
    private EditText nameEditText;
    private Button signInButton;
    private ProgressBar loadingSpinner;

    @Override
    public int getLayout() {
        return R.layout.studio_sign_up_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        userIdEditText = findViewById(R.id.studio_sign_up_user_id_edit_text);
        nameEditText = findViewById(R.id.studio_sign_up_name_edit_text);
        signInButton = findViewById(R.id.studio_sign_up_sign_in_button);
        loadingSpinner = findViewById(R.id.studio_sign_up_loading_spinner);

        signInButton.setOnClickListener(this::onSignInClick);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
    }

    /**
     * Trimming first makes input of only spaces count as empty, and it keeps spaces around the ID
     * out of the request.
     */
    private void onSignInClick(View button) {
        String userId = userIdEditText.getText().toString().trim();

        if (TextUtils.isEmpty(userId)) {
            // The error is shown on the field and no request is sent.
            userIdEditText.setError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
            return;
        }

        // The same ID is used as the login argument and inside the payload.
        ProviderRegistrationRequest.ProviderPayloadBuilder payload = new ProviderRegistrationRequest.ProviderPayloadBuilder()
                .setUserID(userId);

        String name = nameEditText.getText().toString().trim();
        // The name is optional: a blank field leaves it out of the payload entirely.
        if (!TextUtils.isEmpty(name)) {
            payload.setFullName(name);
        }

        // Disabling the button here keeps a second tap from starting another login while this one
        // is pending.
        setIsLoading(true);

        BelsatroSDK.loginProvider(userId, payload, new BelsatroLoginListener() {
            @Override
            public void onLoginSuccess() {
                d("Login success");
                // The form is unlocked before onLoggedIn, because onLoggedIn may close the screen
                // or, in the re-auth case, leave it open for another try.
                setIsLoading(false);
                onLoggedIn();
            }

            @Override
            public void onLoginFail(int errorCode) {
                w("Login failed: %s", errorCode);
                setIsLoading(false);
                // The failure toast takes its context from BelsatroSettings rather than from the
                // fragment.
                Toast.makeText(BelsatroSettings.getContext(), R.string.belsatro_generic_error, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Called on the UI thread once the provider login has stored the new session.
     */
    protected void onLoggedIn() {
        // Subclasses override this to check the session before closing.
        finish();
    }

    /**
     * The re-auth screen asks only for the user ID.
     */
    protected void hideNameInput() {
        nameEditText.setVisibility(View.GONE);
    }

    private void setIsLoading(boolean isLoading) {
        userIdEditText.setEnabled(!isLoading);
        nameEditText.setEnabled(!isLoading);
        signInButton.setEnabled(!isLoading);
        // INVISIBLE keeps the button's space in the layout, so the form does not shift when the
        // spinner appears, and the spinner is GONE when idle.
        signInButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
