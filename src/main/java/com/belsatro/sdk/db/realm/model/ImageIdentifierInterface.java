package com.belsatro.sdk.db.realm.model;

import com.belsatro.sdk.service.image.ImageChooser;

/**
 * Implemented by models that name an image to show.
 */
public interface ImageIdentifierInterface {

    ImageChooser getImageChooser();
}
