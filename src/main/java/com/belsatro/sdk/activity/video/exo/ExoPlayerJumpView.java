/*
 * Makes a framed button that jumps only on a double tap. Each click is time-stamped, and a click
 * within 300 ms of the previous one flashes the highlight and calls the registered jump listener.
 * Touch events are also handed to the grandparent view. setForward and setJumpAmountSeconds set
 * the arrow side, the arrow icon and the label.
 */
package com.belsatro.sdk.activity.video.exo;

import com.belsatro.sdk.R.drawable;
import com.belsatro.sdk.R.id;
import com.belsatro.sdk.R.layout;
import com.belsatro.sdk.R.plurals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Jump backward/forward button, triggered by a double tap.
 */
public class ExoPlayerJumpView extends FrameLayout {
    private View highlight;
    private LinearLayout arrowContainer;
    private ImageView arrowIcon;
    private TextView jumpText;

    private View.OnClickListener clickListener;
    /**
     * Time of the previous click in epoch milliseconds. Starting at 0 means the first click can
     * never count as the second of a pair.
     */
    private long lastTapTime = 0;

    public ExoPlayerJumpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    ////////////////
    // Init

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(layout.exo_player_jump_view, this, true);

        highlight = findViewById(id.jump_highlight);
        arrowContainer = findViewById(id.jump_arrow_container);
        arrowIcon = findViewById(id.jump_arrow_icon);
        jumpText = findViewById(id.jump_text);

        setFocusable(true);
        setClickable(true);
        // Lets child views draw outside this view's bounds.
        setClipChildren(false);

        setOnClickListener(tapListener);
    }

    ////////////////
    // Event handling

    private final View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();

            //Potential double tap
            if(now - lastTapTime <= 300L)
                performJump();

            // Stored on every click, whether it jumped or not, so a chain of quick taps keeps
            // jumping. Taps at 0, 200 and 450 ms jump on the second and on the third, because each
            // gap is measured from the tap just before.
            lastTapTime = now;
        }
    };

    private final Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            highlight.animate().alpha(0f).setDuration(200L).start();
        }
    };

    protected void performJump() {
        // Dropping a pending fade-out first makes a repeated jump restart the flash. The highlight
        // fades in over 200 ms, and the fade-out is scheduled to begin 200 ms later.
        removeCallbacks(fadeOutTask);
        highlight.animate().alpha(1f).setDuration(200L).start();
        postDelayed(fadeOutTask, 200L);

        if(clickListener != null)
            clickListener.onClick(this);
    }

    public ExoPlayerJumpView setOnJumpClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    ////////////////
    // Touch interception

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        ((View)getParent().getParent()).onTouchEvent(event);
        // The grandparent gets the event first, and this view's own handling still runs
        // afterwards, so clicks keep reaching tapListener.
        return super.onTouchEvent(event);
    }

    ////////////////
    // API

    public void setForward(boolean isForward) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arrowContainer.getLayoutParams();

        // Forward puts the arrow on the start side and back puts it on the end side.
        if(isForward) {
            arrowIcon.setImageResource(drawable.ic_jump_forward);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else {
            arrowIcon.setImageResource(drawable.ic_jump_back);
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        }

        // Reassigning the changed params requests a new layout, so the new gravity takes effect.
        arrowContainer.setLayoutParams(layoutParams);
    }

    public void setJumpAmountSeconds(int seconds) {
        // The count both picks the plural form and is formatted into it, so 10 yields the plural
        // string for 10 seconds filled with 10.
        jumpText.setText(getResources().getQuantityString(plurals.jump_seconds, seconds, seconds));
    }
}
