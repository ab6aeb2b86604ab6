/*
 * Serves an article's child fields as pages of a ViewPager2 that appear to loop without end.
 * createViewHolder wraps each page in a full-size FrameLayout whenever the parent is a ViewPager2
 * or the RecyclerView inside one. bindViewHolder then binds the inner holder, places it by gravity
 * and sizes it. Fields without navigation forward their clicks to the view held in parentRef.
 * SlidesStackVH sets gravity and parentRef before use.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.activity.content.article.ArticleAdapter;
import com.belsatro.sdk.activity.content.article.ArticleViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;

public final class LoopingAdapter extends ArticleAdapter {

    /**
     * Placement of each page's content inside its wrapper frame, applied on every bind.
     */
    public int gravity = Gravity.CENTER;

    /**
     * The view that receives clicks on pages with no navigation of their own. It is held weakly so
     * the adapter does not keep it alive.
     */
    public WeakReference<View> parentRef;

    @Nullable
    @Override
    public ArticleViewHolder createViewHolder(@NonNull ViewGroup parent, String viewType) {
        ArticleViewHolder holder = super.createViewHolder(parent, viewType);
        // Pages inside a ViewPager2 must fill their parent, so wrap them in a full-size frame
        if (parent instanceof ViewPager2) {
            return new WrapperVH(new FrameLayout(parent.getContext()), holder);
        } else if (parent instanceof RecyclerView) {
            // ViewPager2 passes its internal RecyclerView as the parent, so the grandparent is
            // checked too.
            ViewParent parentParent = parent.getParent();
            if (parentParent instanceof ViewPager2) {
                return new WrapperVH(new FrameLayout(parent.getContext()), holder);
            }
        }
        return holder;
    }

    @Override
    public void bindViewHolder(@NonNull ArticleViewHolder holder, @NonNull ArticleFieldData data) {
        if (holder instanceof WrapperVH) {
            WrapperVH wrapperVH = (WrapperVH) holder;
            // Sets gravity on the frame params that WrapperVH gave the inner view, then sizes that
            // view from the style, with match parent as the default.
            ViewGroup.LayoutParams params = wrapperVH.wrapped.itemView.getLayoutParams();
            if (params != null) {
                ((FrameLayout.LayoutParams) params).gravity = gravity;
            }
            super.bindViewHolder(wrapperVH.wrapped, data);
            BelsatroUtil.view(wrapperVH.wrapped.itemView).setViewSize(data.getStyle(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            super.bindViewHolder(holder, data);
        }
        // Only fields without navigation get a ripple and forward their clicks. A field with
        // navigation keeps its own click handling.
        if (data.getNavigation() == null) {
            BelsatroUtil.view(holder.itemView).setupRippleForeground(data.getStyle());
            holder.itemView.setOnClickListener(v -> parentRef.get().performClick());
        }
    }

    @Override
    public int getItemCount() {
        // For example, 1 or 0 slides are reported as they are, so a single slide cannot be swiped.
        int count = getRealItemCount();
        // Report a huge count so that the pages can be looped endlessly
        if (count > 1) {
            return Integer.MAX_VALUE;
        }
        return count;
    }
}
