package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.R;

/**
 * A star with a vote count written on it. The star colour (free or gold) comes from the layout's
 * background tint.
 */
public class BelsatroVoteCountStar extends AppCompatTextView {

    public BelsatroVoteCountStar(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroVoteCountStar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroVoteCountStar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        // A background set in the layout is kept.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.belsatro_ic_star_filled);
        }
    }
}
