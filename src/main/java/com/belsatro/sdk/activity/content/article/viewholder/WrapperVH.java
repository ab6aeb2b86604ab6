/*
 * Wraps another holder's view in a FrameLayout that fills its parent, so a page can satisfy
 * ViewPager2's full-size rule while the content inside keeps its own size and gravity.
 * LoopingAdapter creates it and binds through the wrapped holder.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.belsatro.sdk.activity.content.article.ArticleViewHolder;

public final class WrapperVH extends ArticleViewHolder {
    /**
     * The inner holder that LoopingAdapter binds and sizes. Its view is the frame's only child.
     */
    public final ArticleViewHolder wrapped;

    public WrapperVH(FrameLayout layout, ArticleViewHolder wrapped) {
        super(layout);
        this.wrapped = wrapped;
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // The content starts centered and full size; LoopingAdapter later replaces the gravity and
        // the size from the field's style.
        layout.addView(wrapped.itemView, params);
    }

    @NonNull
    @Override
    public View getCentralView() {
        // Hands back the inner holder's central view, so callers reach the real content and not
        // the wrapper frame.
        return wrapped.getCentralView();
    }
}
