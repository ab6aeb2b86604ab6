/*
 * Builds its view in code as one center-cropped ImageView and fills it asynchronously from the
 * image key in its arguments.
 */
package com.belsatro.studio.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;

/**
 * Splash used when the app has no splash factory: shows the app data's splash image
 * ("intent_image_key").
 */
public class BelsatroBackupSplashScreenFragment extends AbstractSplashFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Without arguments or with no key, the fragment shows an empty image view.
        String imageKey = getArguments() != null ? getArguments().getString("intent_image_key") : null;
        if(imageKey != null) {
            // The load is asynchronous and onData may deliver null, so the view is only filled
            // when an image arrives.
            BelsatroSDK.getImage(imageKey).onData(image -> {
                if(image != null) image.getImageChooser().to(imageView);
            }).load();
        }
        // The view is returned at once, and the image appears later if the load succeeds.
        return imageView;
    }
}
