/*
 * ProgressBar whose default style attribute is always the platform horizontal bar style. The
 * one-argument constructor delegates with null attributes.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal (bar) progress bar.
 */
public class BelsatroProgressBar extends ProgressBar {

    public BelsatroProgressBar(Context context) {
        this(context, null);
    }

    public BelsatroProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
