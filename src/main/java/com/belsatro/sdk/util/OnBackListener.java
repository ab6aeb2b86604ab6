package com.belsatro.sdk.util;

/**
 * Back and up presses handed to a screen part; true means the press was handled.
 */
public interface OnBackListener {

    boolean onBackPressed();

    /**
     * Up is handled as back unless overridden.
     */
    default boolean onUpClick() {
        return onBackPressed();
    }
}
