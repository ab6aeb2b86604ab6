package com.belsatro.sdk.util.image;

/**
 * Size variant of an image to load.
 */
public enum BelsatroImageSize {
    LARGE
}
