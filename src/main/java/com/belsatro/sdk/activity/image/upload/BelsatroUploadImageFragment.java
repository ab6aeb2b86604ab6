package com.belsatro.sdk.activity.image.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;

/**
 * Shows the picked image with optional title and text fields and uploads it. Start, result and
 * failure of the upload reach the image pick listeners of the request id (UploadImageRequest
 * reports them through BelsatroSettings.image()); leaving without uploading reports a cancel.
 */
public class BelsatroUploadImageFragment extends BelsatroContentFragment {

    private int requestID;
    private Uri imageUri;
    private String contestKey;
    private EditText titleEditText;
    private EditText textEditText;
    private boolean isUploadStarted = false;

    @Override
    public int getLayout() {
        return R.layout.belsatro_upload_image_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        requestID = args.getInt("intent_select_image_request_id");
        imageUri = args.getParcelable("intent_image_uri");
        contestKey = args.getString("intent_contest_key");

        TextView titleView = layout.findViewById(R.id.belsatro_upload_image_title);
        titleView.setText(args.getString("intent_title"));

        ImageView imageView = layout.findViewById(R.id.belsatro_upload_image_preview);
        imageView.setImageURI(imageUri);

        titleEditText = layout.findViewById(R.id.belsatro_upload_image_title_edit_text);
        titleEditText.setVisibility(args.getBoolean("intent_allow_title") ? View.VISIBLE : View.GONE);
        textEditText = layout.findViewById(R.id.belsatro_upload_image_text_edit_text);
        textEditText.setVisibility(args.getBoolean("intent_allow_text") ? View.VISIBLE : View.GONE);

        layout.findViewById(R.id.belsatro_upload_image_button).setOnClickListener(this::onUploadClick);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
    }

    private void onUploadClick(View button) {
        // An image for a contest is tagged with the contest key.
        String[] tags = contestKey != null ? new String[]{contestKey} : new String[0];
        new UploadImageRequest(requestID, imageUri,
                titleEditText.getText().toString(),
                textEditText.getText().toString(),
                tags).runRequest();
        isUploadStarted = true;

        finish();
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (!isUploadStarted && activity != null && activity.isFinishing()) {
            BelsatroSettings.image().onImageSaveCanceled(requestID);
        }
        super.onDestroy();
    }

    /**
     * Intent of the upload screen for a picked image.
     */
    public static class UploadIntentBuilder {

        private final Bundle extras = new Bundle();

        /**
         * Upload results are reported to the image pick listeners of this id.
         */
        public UploadIntentBuilder setRequestID(int requestID) {
            extras.putInt("intent_select_image_request_id", requestID);
            return this;
        }

        public UploadIntentBuilder setUri(Uri uri) {
            extras.putParcelable("intent_image_uri", uri);
            return this;
        }

        public UploadIntentBuilder setContestKey(String contestKey) {
            extras.putString("intent_contest_key", contestKey);
            return this;
        }

        /**
         * Title of the screen.
         */
        public UploadIntentBuilder setTitle(String title) {
            extras.putString("intent_title", title);
            return this;
        }

        /**
         * Whether the user can give the image a title.
         */
        public UploadIntentBuilder setAllowTitle(boolean allowTitle) {
            extras.putBoolean("intent_allow_title", allowTitle);
            return this;
        }

        /**
         * Whether the user can give the image a text.
         */
        public UploadIntentBuilder setAllowText(boolean allowText) {
            extras.putBoolean("intent_allow_text", allowText);
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, BelsatroScreenActivity.class);
            intent.putExtras(extras);
            intent.putExtra("intent_content_type", "upload-image");
            return intent;
        }
    }
}
