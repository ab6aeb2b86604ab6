/*
 * Plain CardView subclass. Its constructors pass their arguments straight to CardView and add no
 * behaviour, so it can be built in code or inflated from a layout, with or without a default style
 * attribute.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

/**
 * CardView base of the SDK's card-shaped screen parts (the toolbar).
 */
public class BelsatroLifecycleCardView extends CardView {

    public BelsatroLifecycleCardView(@NonNull Context context) {
        super(context);
    }

    public BelsatroLifecycleCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroLifecycleCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
