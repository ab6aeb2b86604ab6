package com.belsatro.sdk.activity.content.image.upload;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Media type used for photo picker requests.
 */
public abstract class ImagePickerConstants {
    /**
     * Limits photo picker requests to images, so videos are not offered.
     */
    public static final ActivityResultContracts.PickVisualMedia.ImageOnly imageMediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
}
