package com.belsatro.sdk.util.scroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView used as the scrolling bottom sheet of the SDK screens.
 */
public class BelsatroNestedScrollView extends NestedScrollView {

    public BelsatroNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public BelsatroNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
