/*
 * Shows a field's child fields as an auto-advancing, looping slide pager with a page indicator.
 * update sizes the pager, loads the children into a LoopingAdapter, and jumps to the same real
 * page near the middle of the looping range. It also configures the indicator and the interval.
 * Auto-advance is a single posted advanceTask, and scheduleAdvance cancels any earlier post before
 * posting again. Attach and detach, window focus and the pager's scroll state all either cancel
 * the post or call scheduleAdvance, so the loop runs only while the view is attached, visible and
 * focused.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.ArticleViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.SlidesData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.PageIndicatorView;

import io.realm.RealmList;

import java.lang.ref.WeakReference;

public final class SlidesStackVH extends ArticleViewHolder {

    public final PageIndicatorView indicator;
    public ViewPager2 pager;
    public final LoopingAdapter loopAdapter = new LoopingAdapter();

    /**
     * Moves one page forward with animation. Once the scroll settles to idle, the page callback
     * schedules the next move, which keeps the cycle going.
     */
    public final Runnable advanceTask = () -> {
        int next = this.pager.getCurrentItem() + 1;
        this.pager.setCurrentItem(next, true);
    };

    /**
     * Delay between automatic page moves. It is set in update, and only positive values start the
     * timer.
     */
    public int intervalMs;
    /**
     * True between attach and detach; scheduleAdvance posts nothing while it is false.
     */
    public boolean autoPlay;

    public final ViewTreeObserver.OnWindowFocusChangeListener focusListener = this::onWindowFocus;

    /**
     * Losing focus stops the pending advance, and regaining it schedules a new one.
     */
    public void onWindowFocus(boolean hasFocus) {
        if (!hasFocus) {
            pager.removeCallbacks(advanceTask);
        } else {
            scheduleAdvance();
        }
    }


    public SlidesStackVH(@NonNull View itemView, View parentView) {
        super(itemView);
        // Attaching turns auto-play on and starts the timer; detaching turns it off, removes the
        // focus listener and cancels the pending advance.
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
                v.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                v.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
                autoPlay = true;
                scheduleAdvance();
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
                v.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                autoPlay = false;
                pager.removeCallbacks(advanceTask);
            }
        };
        itemView.removeOnAttachStateChangeListener(listener);
        itemView.addOnAttachStateChangeListener(listener);

        // The focus listener is registered here as well as on attach, so focus changes are heard
        // even before the first attach callback.
        itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        itemView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

        pager = itemView.findViewById(R.id.slides_stack_view_pager);
        indicator = itemView.findViewById(R.id.slides_stack_page_indicator);

        // The pager uses loopAdapter, and the parent view given here receives clicks from slides
        // without navigation.
        pager.setAdapter(loopAdapter);
        BelsatroUtil.view().handleInnerViewPagerTouchIntercept(pager);
        loopAdapter.parentRef = new WeakReference<>(parentView);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settle cancels the timer, and returning to idle restarts it, so a
                // user swipe resets the countdown.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    scheduleAdvance();
                } else {
                    pager.removeCallbacks(advanceTask);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Reduces the looping position to a real slide index for the indicator. For
                // example, position 7 with 3 slides selects page 1.
                indicator.selectPage(position % loopAdapter.getRealItemCount());
            }
        });
    }

    /**
     * Posts advanceTask only when there are at least 2 slides, a positive interval, a visible
     * window, auto-play is on and the window has focus. It always cancels the earlier post first,
     * so at most one advance is pending.
     */
    public void scheduleAdvance() {
        pager.removeCallbacks(advanceTask);
        if (loopAdapter.getRealItemCount() <= 1) return;
        if (intervalMs > 0 &&
                itemView.getWindowVisibility() == View.VISIBLE &&
                autoPlay &&
                itemView.hasWindowFocus()) {
            pager.postDelayed(advanceTask, intervalMs);
        }
    }

    @NonNull
    @Override
    public View getCentralView() {
        return itemView;
    }

    /**
     * Applies the style's size to the pager, not to the item root.
     */
    @Override
    public void setSize(BelsatroStyle style) {
        BelsatroUtil.view(pager).setViewSize(style);
    }

    @Override
    public void update(@Nullable ArticleFieldData data) {
        // Read the current real page before setItems changes the count, so the same slide stays
        // shown after a rebind.
        int itemCount = loopAdapter.getRealItemCount();
        // Stays at page 0 when the adapter was empty, such as on the first bind.
        int currentPage = 0;
        if (itemCount > 0) {
            currentPage = pager.getCurrentItem() % loopAdapter.getRealItemCount();
        }
        // Gravity is updated only when a style is present; otherwise the adapter keeps its
        // previous value.
        if (data != null) {
            BelsatroStyle style = data.getStyle();
            if (style != null) {
                loopAdapter.gravity = BelsatroUtil.view().getGravity(style);
            }
        }
        RealmList<ArticleFieldData> children = data != null ? data.getFields() : null;
        if (children != null && !children.isEmpty()) {
            // The style's height, in dp, takes priority; 0 or less falls back to the image ratio
            // rule below.
            int threshold = -1;
            if (data != null) {
                BelsatroStyle style = data.getStyle();
                if (style != null) {
                    threshold = style.getHeight();
                }
            }
            if (threshold <= 0) {
                // Smallest image ratio when every slide is an image, otherwise wrap content
                double aspect = -1d;
                for (ArticleFieldData fieldData : children) {
                    if (!"image".equalsIgnoreCase(fieldData.getType())) {
                        aspect = -1d;
                        break;
                    }
                    BelsatroImageData image = fieldData.getImage();
                    double currentAspect = image != null ? image.getRatio() : -1d;
                    if (aspect < 0 || currentAspect < aspect) {
                        aspect = currentAspect;
                    }
                }
                if (aspect > 0) {
                    QLog.d("SlidesStackVH", "Sliding Stack images ratio: %.2f", aspect);
                    BelsatroUtil.view(pager).setupViewHeight(aspect);
                } else {
                    QLog.d("SlidesStackVH", "Sliding stack height WRAP CONTENT");
                    ViewGroup.LayoutParams params = pager.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pager.setLayoutParams(params);
                }
            } else {
                // Converts the style height from dp to pixels and fixes the pager to it.
                BelsatroUtil.view(pager).setViewHeight(BelsatroUtil.view().dpToPx(threshold));
            }
        }
        loopAdapter.setItems(children, false);
        // Start near the middle of the looping range, keeping the current page
        int point = (int) (Math.min(1491308, loopAdapter.getItemCount()) * 0.5);
        // Puts the pager on the same real page near the middle of the range. For example, a capped
        // midpoint of 100 with 3 slides and current page 1 gives 100 - 1 + 1 = 100, and 100 % 3 =
        // 1.
        itemCount = loopAdapter.getRealItemCount();
        if (itemCount != 0) {
            point = point - point % itemCount + currentPage;
            if (pager.getCurrentItem() != point) {
                pager.setCurrentItem(point, false);
            }
        }
        // Keeps every real slide laid out off screen. The value is never below 1, because
        // ViewPager2 rejects 0.
        if (pager.getOffscreenPageLimit() != loopAdapter.getRealItemCount()) {
            pager.setOffscreenPageLimit(Math.max(itemCount, 1));
        }

        // Refreshes every page, so the new children and gravity take effect even where the count
        // did not change.
        loopAdapter.notifyDataSetChanged();

        SlidesData slideData = data != null ? data.getSlide() : null;
        // The indicator shows only when slide data asks for it, and is black unless the style
        // gives a primary color.
        boolean showIndicator = slideData != null && slideData.isShowBalls();
        indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        int indicatorColor = Color.BLACK;
        if (data != null && data.getStyle() != null && !TextUtils.isEmpty(data.getStyle().getPrimaryColor())) {
            indicatorColor = BelsatroUtil.color().hexToColor(data.getStyle().getPrimaryColor());
        }
        indicator.setColor(indicatorColor);
        // A missing slide or a duration of 0 becomes 3000 ms, and a negative duration stops
        // auto-advance.
        intervalMs = slideData != null ? slideData.getDuration() : 0;
        if (intervalMs == 0) intervalMs = 3000;

        scheduleAdvance();
        // The indicator's page count is the real number of slides, not the looping count.
        indicator.setPageCount(loopAdapter.getRealItemCount());
    }
}
