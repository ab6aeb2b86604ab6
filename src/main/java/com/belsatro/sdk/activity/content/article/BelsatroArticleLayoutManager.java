/*
 * Vertical LinearLayoutManager that sets its extra layout space from the attached children tagged
 * belsatro_tag_part_of_content. Views are laid out beyond the viewport by as much as those tagged
 * children extend past its top or bottom edge.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;

public class BelsatroArticleLayoutManager extends LinearLayoutManager {

    public BelsatroArticleLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public final void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace);

        int extraSpaceBottom = 0;
        int extraSpaceTop = 0;
        // extraSpaceTop tracks the lowest top at or below 0, and extraSpaceBottom tracks the
        // highest bottom at or above 0, among tagged children only.
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            if (view != null) {
                Object tag = view.getTag(R.id.belsatro_tag_part_of_content);
                boolean isNewItem = (tag != null && tag.equals(true));
                if (isNewItem) {
                    if (view.getTop() < extraSpaceTop) {
                        extraSpaceTop = view.getTop();
                    }
                    if (view.getBottom() > extraSpaceBottom) {
                        extraSpaceBottom = view.getBottom();
                    }
                }
            }
        }
        // Both entries replace what super computed. For example, a tagged child spanning -120 to
        // 2300 in a 1900px-high list gives 120 above and 400 below. With no tagged child the
        // bottom entry is -getHeight().
        extraLayoutSpace[0] = -extraSpaceTop;
        extraLayoutSpace[1] = extraSpaceBottom - getHeight();
    }
}
