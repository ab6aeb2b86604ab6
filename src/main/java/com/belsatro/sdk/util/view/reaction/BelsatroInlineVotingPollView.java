package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Inline voting shown as a poll: one full-width poll row per participant, stacked.
 */
public class BelsatroInlineVotingPollView extends BelsatroInlineVotingView {

    public BelsatroInlineVotingPollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPoll();
    }

    public BelsatroInlineVotingPollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPoll();
    }

    public BelsatroInlineVotingPollView(Context context) {
        super(context);
        initPoll();
    }

    private void initPoll() {
        ((LinearLayout) participantLayout).setOrientation(LinearLayout.VERTICAL);
        // Rows are added with the holder's size; a poll row spans the whole width and wraps its height.
        participantLayout.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                child.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                child.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Override
    protected String getSkinType() {
        return "poll";
    }
}
