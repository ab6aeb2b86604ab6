package com.belsatro.sdk.service.image;

/**
 * Receives the result of the image picker opened for a request id.
 */
public interface PickImageListener {

    /**
     * A null key means the image was removed (empty selection).
     */
    void onImagePicked(String imageKey);

    void onMultipleImagesPicked(String[] imageKeys);

    void onImagePickCanceled();

    void onImageUploadStarted();

    void onImageUploadFailed();
}
