/*
 * A navigation bar widget that pairs a list of navigation data items with item views inside an
 * inflated scrollable linear layout. The linear layout may also hold a profile header, a header
 * and a footer, and the item views sit between them. Every data mutation changes the data list,
 * then resizes the view list with checkViewCount, then rebinds data to views by index in
 * updateContent. Selection draws two coloured card bars over the selected item and animates them
 * into place. When a ViewPager2 is attached, page scrolling moves the bars directly and page
 * selection drives which item is selected.
 */
package com.belsatro.sdk.util.view.navigation;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.ColorParser;
import com.belsatro.sdk.activity.profile.user.UserLoginProfileView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.scroll.BelsatroHorizontalScrollView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BelsatroNavigationLayout extends FrameLayout {

    private static final String TAG = "C-NaviLayout";

    /**
     * Parallel lists matched by index; checkViewCount makes their sizes equal after each mutation,
     * and updateContent rebinds each view to the data at its position, so views are reused rather
     * than tied to a particular item.
     */
    private final List<BelsatroNavigationView> viewList = new ArrayList<>();
    private final List<BelsatroNavigationData> dataList = new ArrayList<>();

    private UserLoginProfileView profileView;
    private CardView startHighlight;
    private CardView endHighlight;

    private LinearLayout linearLayout;
    private ViewPager2 viewPager;

    private BelsatroHorizontalScrollView horizontalScrollView;

    private OnNavigationDataListener onNavigationDataListener;
    private BelsatroStyle style;

    private View header;
    private View footer;
    /**
     * When null, each new item view takes the orientation opposite to the bar's, so a horizontal
     * bar gets vertical items.
     */
    private Integer itemOrientation = null;
    /**
     * Set together by setItemSize, so both are null or both are non-null; they only affect item
     * views created afterwards in checkViewCount.
     */
    private Integer itemWidth;
    private Integer itemHeight;
    /**
     * -1 means nothing is selected; setSelectedNavigationIndex ignores a repeat of this value.
     */
    private int cachedSelectedIndex = -1;
    /**
     * Height used by setStyle when the style has no positive height.
     */
    private int defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Applied to new item views only when all four sides are set.
     */
    private Integer itemPaddingLeft;
    private Integer itemPaddingTop;
    private Integer itemPaddingRight;
    private Integer itemPaddingBottom;
    /**
     * Only ever assigned a non-null view at the end of updateHighlights; while it is still null,
     * the highlight animations use a zero duration, so the first highlight jumps into place
     * instead of sliding.
     */
    private BelsatroNavigationView previouslyHighlightedView;
    /**
     * A null colour hides that highlight bar.
     */
    private Integer startHighlightColor = null;
    private Integer endHighlightColor = null;
    private int highlightPadding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_normal);
    /**
     * Gates the scroll bar flags that setOrientation sets, and moveHighlightHorizontal reads those
     * flags to decide whether to auto-scroll.
     */
    private boolean isScrollEnabled = true;

    public BelsatroNavigationLayout(@NonNull Context context) {
        this(context, null, 0);
    }

    public BelsatroNavigationLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsatroNavigationLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Animates the bar's layout height from its current measured height to the target and requests
     * a layout on every frame. Duration is 300 ms once a view has been highlighted before,
     * otherwise 0. It does nothing while a view pager is attached.
     */
    private void animateHighlightHeight(View highlight, int height) {
        if(viewPager != null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(highlight.getMeasuredHeight(), height);
        animator.setDuration(previouslyHighlightedView != null ? 300 : 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            highlight.getLayoutParams().height = (int) animation.getAnimatedValue();
            highlight.requestLayout();
        });
        animator.start();
    }

    /**
     * Width counterpart of animateHighlightHeight, used for horizontal bars. The same rules for
     * duration and for an attached pager apply.
     */
    private void animateHighlightWidth(View highlight, int width) {
        if(viewPager != null) {
            return; // Do not allow animating highlight position when using view pager
        }
        ValueAnimator animator = ValueAnimator.ofInt(highlight.getMeasuredWidth(), width);
        animator.setDuration(previouslyHighlightedView != null ? 300 : 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            highlight.getLayoutParams().width = (int) animation.getAnimatedValue();
            highlight.requestLayout();
        });
        animator.start();
    }

    /**
     * Item click listener installed by setViewPager. It ignores the data argument and moves the
     * pager to whatever index is cached when the click arrives; hide requests are ignored.
     */
    private final OnNavigationDataListener onNavigateWithViewPager = new OnNavigationDataListener() {
        @Override
        public void onNavigationClick(String color, BelsatroNavigationData data) {
            viewPager.setCurrentItem(cachedSelectedIndex, true);
        }

        @Override
        public void onHideNavigation(String taskId) {

        }
    };

    /**
     * Internal method which will make sure there is enough or not too many views in use.
     */
    private void checkViewCount() {
        // A positive difference creates views and a negative one removes views from the front. For
        // example, 5 data items and 3 views give a difference of 2, so two views are appended. 2
        // data items and 5 views remove the first three views, and the survivors are rebound by
        // updateContent.
        int viewCountDifference = (dataList.size() - viewList.size());
        if(viewCountDifference != 0) {
            int orientation = getOrientation();
            for(int i = 0; i < Math.abs(viewCountDifference); i++) {
                if(viewCountDifference < 0) {
                    BelsatroNavigationView removedView = viewList.remove(0);
                    linearLayout.removeView(removedView);
                } else {
                    BelsatroNavigationView view = new BelsatroNavigationView(getContext());
                    view.setDefaultToMainFrameIfNoScreenOrFrame(true);
                    if(itemOrientation != null) {
                        view.setOrientation(itemOrientation);
                    } else {
                        // Item views run across the bar, e.g. vertical items inside a horizontal
                        // bar.
                        view.setOrientation(orientation == LinearLayout.VERTICAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                    }
                    // The listener is captured now; setOnNavigationDataListener updates views that
                    // already exist.
                    view.setOnNavigationClickListener(onNavigationDataListener);
                    viewList.add(view);
                    LinearLayout.LayoutParams params;
                    // A fixed size wins. Otherwise a horizontal bar splits its width equally by
                    // weight, and a vertical bar gives each item the full width.
                    if(itemWidth != null && itemHeight != null) {
                        params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                        view.setMinimumHeight(0);
                    } else {
                        if(getOrientation() == LinearLayout.HORIZONTAL) {
                            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        } else {
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    if(itemPaddingLeft != null && itemPaddingTop != null && itemPaddingRight != null && itemPaddingBottom != null) {
                        BelsatroUtil.view(view).setPadding(itemPaddingLeft, itemPaddingTop, itemPaddingRight, itemPaddingBottom);
                    }
                    // Items are placed after the profile view and header, which occupy the leading
                    // children. For example, with 3 items already present plus a profile and a
                    // header, the fourth item goes to index 3+1+1=5, leaving any footer after it.
                    int viewIndex = viewList.size() - 1;
                    if(profileView != null) {
                        viewIndex++;
                    }
                    if(header != null) {
                        viewIndex++;
                    }
                    linearLayout.addView(view, viewIndex, params);
                }
            }
        }
    }

    private void init(Context context) {
        // LayoutTransition animates items being added or removed. A pivot of 0,0 makes any scaling
        // of the highlight bars start at their top-left corner. Disabling clipping lets the bars
        // draw outside their parents' bounds.
        setLayoutTransition(new LayoutTransition());
        LayoutInflater.from(context).inflate(R.layout.belsatro_navigation_block_view, this, true);
        horizontalScrollView = findViewById(R.id.belsatro_navigation_block_horizontal_scroll_bar);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setVerticalScrollBarEnabled(false);
        linearLayout = findViewById(R.id.belsatro_navigation_block_linear_layout);
        startHighlight = findViewById(R.id.belsatro_navigation_block_start_highlight_view);
        startHighlight.setPivotX(0);
        startHighlight.setPivotY(0);
        endHighlight = findViewById(R.id.belsatro_navigation_block_end_highlight_view);
        endHighlight.setPivotX(0);
        endHighlight.setPivotY(0);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Same sequence as addAll, remove and clear: change the data, match the view count, then
     * rebind.
     */
    public void add(BelsatroNavigationData data) {
        dataList.add(data);
        checkViewCount();
        updateContent();
    }

    public void addAll(Collection<BelsatroNavigationData> data) {
        dataList.addAll(data);
        checkViewCount();
        updateContent();
    }

    /**
     * Reuses the view's existing params where present, forcing full width in a vertical bar, or
     * full height with weight 1 in a horizontal one. Views without params get full width and
     * wrapped height when vertical, or wrapped width and full height when horizontal.
     */
    private void internalAddHeader(@NonNull View header, int index) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
        int orientation = getOrientation();
        if(params == null) {
            params = new LinearLayout.LayoutParams(orientation == LinearLayout.VERTICAL ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                    orientation == LinearLayout.VERTICAL ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT);
        } else {
            if(orientation == LinearLayout.VERTICAL) {
                params.width = LayoutParams.MATCH_PARENT;
            } else {
                params.height = LayoutParams.MATCH_PARENT;
                params.weight = 1;
            }
        }
        linearLayout.addView(header, index, params);
    }

    /**
     * Slides the bar along the bar's axis to the selected view, inset by the highlight padding.
     * For example, a view at left 200 with padding 16 gives translationX 216. In a vertical bar,
     * top 100 gives 108, i.e. half the padding, matching the height reduced by the full padding in
     * updateHighlights.
     */
    public void animateHighlight(View highlight, BelsatroNavigationView view) {
        if (viewPager != null) {
            return; // Do not allow animating highlight position when using view pager
        }
        boolean horizontal = linearLayout.getOrientation() == LinearLayout.HORIZONTAL;
        int offset = horizontal ? view.getLeft() + highlightPadding : view.getTop() + highlightPadding/2;
        if(horizontal) {
            highlight.animate().translationX(offset).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(previouslyHighlightedView != null ? 300 : 0).start();
        } else {
            highlight.animate().translationY(offset).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(previouslyHighlightedView != null ? 300 : 0).start();
        }
    }

    public void clear() {
        dataList.clear();
        checkViewCount();
        updateContent();
    }

    public boolean contains(BelsatroNavigationData data) {
        return dataList.contains(data);
    }

    public int getCachedSelectedIndex() {
        return cachedSelectedIndex;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return super.getLayoutParams();
    }

    /**
     * The smaller of the two sizes, so binding loops never index past either list.
     */
    public int getNavItemCount() {
        return Math.min(viewList.size(), dataList.size());
    }

    public BelsatroNavigationData getNavigationData(int position) {
        return dataList.get(position);
    }

    public BelsatroNavigationView getNavigationView(int position) {
        return viewList.get(position);
    }

    public int getOrientation() {
        return linearLayout.getOrientation();
    }

    /**
     * Based on views, which checkViewCount keeps equal in number to the data items.
     */
    public boolean isEmpty() {
        return viewList.isEmpty();
    }

    /**
     * Interpolates both bars between the current page's item and the next one using the pager's
     * 0..1 offset. For example, with padding 10, widths 100 and 140 and lefts 0 and 100, offset
     * 0.25 gives width 80*0.75+120*0.25=90 and position (int)7.5+27.5=34. It returns on the last
     * page, where there is no next item.
     */
    private void moveHighlightHorizontal(int positionOffset, float offset) {
        if(viewList.size() <= positionOffset + 1) {
            return;
        }
        View startPositionView = viewList.get(positionOffset);
        View endPositionView = viewList.get(positionOffset+1);

        int startWidth = startPositionView.getMeasuredWidth() - (highlightPadding * 2);
        int endWidth = endPositionView.getMeasuredWidth() - (highlightPadding * 2);

        int startPosition = startPositionView.getLeft() + highlightPadding;
        int endPosition = endPositionView.getLeft() + highlightPadding;

        int width = (int) (startWidth * (1.0f - offset) + endWidth * offset);
        int position = (int) ((int) (startPosition * (1.0f - offset)) + endPosition * offset);
        startHighlight.getLayoutParams().width = width;
        startHighlight.requestLayout();
        startHighlight.setTranslationX(position);
        endHighlight.getLayoutParams().width = width;
        endHighlight.requestLayout();
        endHighlight.setTranslationX(position);
        // With the horizontal flag set and the scroll position under half the layout width, it
        // scrolls so the bar's position sits about half a width in.
        if(horizontalScrollView.isHorizontalScrollBarEnabled()) {
            int scrollX = horizontalScrollView.getScrollX();
            int width2 = getMeasuredWidth()/2;
            if(scrollX < width2) {
                horizontalScrollView.smoothScrollTo(position - width2, 0);
            }
        } else if(horizontalScrollView.isVerticalScrollBarEnabled()) {
            int scrollY = horizontalScrollView.getScrollY();
            int height = getMeasuredHeight()/2;
            if(scrollY < height) {
                horizontalScrollView.smoothScrollTo(position - height, 0);
            }
        }
    }

    public void remove(BelsatroNavigationData data) {
        dataList.remove(data);
        checkViewCount();
        updateContent();
    }

    /**
     * Only takes effect on the next setStyle call.
     */
    public void setDefaultHeight(int height) {
        this.defaultHeight = height;
    }

    /**
     * Replaces any previous footer. In a vertical bar the view is wrapped in an inflated footer
     * layout, and the wrapper is what gets stored and later removed. The footer is appended last,
     * and later items are inserted before it.
     */
    public void setFooter(View footerView) {
        if(this.footer != null) {
            linearLayout.removeView(this.footer);
        }
        int orientation = getOrientation();
        if(orientation == LinearLayout.VERTICAL) {
            LinearLayout footerLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.navigation_footer_layout, linearLayout, false);
            footerLayout.setOrientation(orientation);
            this.footer = footerLayout;
            FrameLayout frameLayout = footerLayout.findViewById(R.id.navigation_footer_frame);
            frameLayout.addView(footerView);
        } else {
            this.footer = footerView;
        }
        internalAddHeader(this.footer, linearLayout.getChildCount());
    }

    /**
     * Replaces any previous header and places it after the profile view if one exists.
     */
    public void setHeader(View headerView) {
        if(header != null) {
            linearLayout.removeView(header);
        }
        header = headerView;
        internalAddHeader(this.header, profileView != null ? 1 : 0);
    }

    public void setHighlightPadding(int padding) {
        this.highlightPadding = padding;
    }

    public void setItemPadding(int left, int top, int right, int bottom) {
        this.itemPaddingLeft = left;
        this.itemPaddingTop = top;
        this.itemPaddingRight = right;
        this.itemPaddingBottom = bottom;
    }

    /**
     * Both sizes must be non-null to take effect. The orientation, including null, replaces the
     * stored item orientation. Only item views created later are affected.
     */
    public void setItemSize(Integer width, Integer height, @Nullable Integer orientation) {
        if(width == null || height == null) {
            this.itemWidth = null;
            this.itemHeight = null;
        } else {
            this.itemWidth = width;
            this.itemHeight = height;
        }
        this.itemOrientation = orientation;
    }

    public void setMaxWidth(int maxWidth) {
        BelsatroUtil.view(linearLayout).setViewWidth(maxWidth);
    }

    /**
     * A null block or an empty nav list is ignored, leaving the current content. Otherwise items
     * are cleared but the profile, header and footer views stay. The cached index is reset
     * directly because clear does not touch selection, so the next selection is not skipped as a
     * repeat.
     */
    public void setNavigationBlock(BelsatroNavigationBlockData data) {
        if(data == null || data.getNavList() == null || data.getNavList().isEmpty()) {
            return;
        }
        clear();
        this.cachedSelectedIndex = -1;

        if(data.getOrientation() != null) {
            // "horizontal" selects a horizontal bar and any other value a vertical one; a null
            // orientation keeps the current one.
            setOrientation(data.getOrientation().equals("horizontal") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }

        setStyle(data.getStyle());

        String startHighlightColor = data.getStartHighlightColor();
        // An empty colour string stores null, which hides that bar in updateHighlights.
        if(CTextUtils.isEmpty(startHighlightColor)) {
            this.startHighlightColor = null;
        } else {
            this.startHighlightColor = ColorParser.parseHexColor(startHighlightColor);
        }

        String endHighlightColor = data.getEndHighlightColor();
        if(CTextUtils.isEmpty(endHighlightColor)) {
            this.endHighlightColor = null;
        } else {
            this.endHighlightColor = ColorParser.parseHexColor(endHighlightColor);
        }

        // The profile view is created once per layout and inserted as the first child, ahead of
        // header and items.
        if(profileView == null && style != null && "profile".equals(style.getModifier())) {
            // Note: All "modifier: profile" belsatro navigation blocks styles are automatically added header profile
            profileView = new UserLoginProfileView(getContext());
            profileView.setParentStyle(style);
            internalAddHeader(profileView, 0);
        }

        if(data.getHeader() != null) {
            BelsatroArticleView articleView = new BelsatroArticleView(getContext());
            articleView.update(data.getHeader());
            setHeader(articleView);
        }
        if(data.getFooter() != null) {
            BelsatroArticleView articleView = new BelsatroArticleView(getContext());
            articleView.update(data.getFooter());
            setFooter(articleView);
        }

        // Items are added last, so checkViewCount places them after the profile view and header
        // added above.
        addAll(data.getNavList());
    }

    /**
     * Also rewires existing item views; views created later receive it in checkViewCount.
     */
    public void setOnNavigationDataListener(OnNavigationDataListener onNavigationDataListener) {
        this.onNavigationDataListener = onNavigationDataListener;
        if(viewList == null || viewList.isEmpty()) {
            return; // Nothing to do. Updates occur when views are created.
        }
        for(BelsatroNavigationView view : viewList) {
            view.setOnNavigationClickListener(onNavigationDataListener);
        }
    }

    /**
     * Existing item views get the same orientation as the bar. Gravity centres content across the
     * bar's cross axis. The scroll bar flags are changed only while scrolling is enabled.
     */
    public void setOrientation(int orientation) {
        linearLayout.setOrientation(orientation);
        if(viewList != null && !viewList.isEmpty()) {
            for(BelsatroNavigationView view : viewList) {
                view.setOrientation(orientation);
            }
        }
        linearLayout.setGravity(orientation == LinearLayout.HORIZONTAL ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        if(isScrollEnabled) {
            if(orientation == LinearLayout.HORIZONTAL) {
                horizontalScrollView.setHorizontalScrollBarEnabled(true);
                horizontalScrollView.setVerticalScrollBarEnabled(false);
            } else {
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
                horizontalScrollView.setVerticalScrollBarEnabled(true);
            }
        }
    }

    /**
     * Also decides whether later setOrientation calls update the scroll bar flags.
     */
    public void setScrollingEnabled(boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
        this.horizontalScrollView.setScrollingEnabled(isScrollEnabled);
    }

    /**
     * The first item equal to data is selected; null or no match passes -1, which clears the
     * selection and hides the bars.
     */
    public void setSelectedNavigation(BelsatroNavigationData data) {
        if(data == null) {
            setSelectedNavigationIndex(-1);
        } else {
            int index = -1;
            for(int i = 0; i < dataList.size(); i++) {
                if(data.equals(dataList.get(i))) {
                    index = i;
                    break;
                }
            }
            setSelectedNavigationIndex(index);
        }
    }

    /**
     * Selects the first item whose internal URL satisfies CTextUtils.isContains against the key;
     * an empty key or no match clears the selection.
     */
    public void setSelectedNavigationByKey(String internalUrl) {
        if(CTextUtils.isEmpty(internalUrl)) {
            setSelectedNavigationIndex(-1);
            return;
        }
        int selectedIndex = -1;
        for(int i = 0; i < dataList.size(); i++) {
            String internalUrlData = dataList.get(i).getInternalUrl();
            if(CTextUtils.isContains(internalUrl, internalUrlData)) {
                selectedIndex = i;
                break;
            }
        }
        setSelectedNavigationIndex(selectedIndex);
    }

    /**
     * The early return keeps a repeated selection, such as a pager's onPageSelected after a click,
     * from restarting the highlight animations. An index with no matching view deselects every
     * view and hides the bars.
     */
    public void setSelectedNavigationIndex(int selectedIndex) {
        if(this.cachedSelectedIndex == selectedIndex) {
            return;
        }
        this.cachedSelectedIndex = selectedIndex;
        BelsatroNavigationView selectedView = null;
        for (int i = 0; i < viewList.size(); i++) {
            BelsatroNavigationView view = viewList.get(i);
            if (view != null) {
                boolean isSelected = selectedIndex == i;
                view.setSelected(isSelected);
                if (isSelected) {
                    selectedView = view;
                }
            }
        }
        updateHighlights(selectedView);
    }

    /**
     * Matches by equals; a view not in the list changes nothing.
     */
    public void setSelectedView(BelsatroNavigationView view) {
        for(int i = 0; i < viewList.size(); i++) {
            BelsatroNavigationView v = viewList.get(i);
            if(v != null && v.equals(view)) {
                setSelectedNavigationIndex(i);
                break;
            }
        }
    }

    /**
     * The widget must already have layout params, since their height is written directly. A
     * positive style height is converted from dp to pixels; otherwise defaultHeight is used.
     * Existing items are then rebound so they pick up the new style.
     */
    public void setStyle(BelsatroStyle style) {
        this.style = style;
        BelsatroRectangle padding = null;
        Integer heightInPx = null;
        if(style != null) {
            padding = style.getPadding();
            int height = style.getHeight();
            if(height > 0) {
                heightInPx = BelsatroUtil.view().dpToPx(height);
            }
        }
        if(heightInPx != null) {
            getLayoutParams().height = heightInPx;
        } else {
            getLayoutParams().height = defaultHeight;
        }
        BelsatroUtil.view(this).applyBackgroundColor(style).applyPadding(padding);

        updateContent();
    }

    /**
     * Replaces the item click listener with onNavigateWithViewPager, dropping any earlier one.
     * From now on the animate methods return early, and the bars are positioned by onPageScrolled
     * instead.
     */
    public void setViewPager(ViewPager2 viewPager) {
        this.viewPager = viewPager;
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        setOnNavigationDataListener(onNavigateWithViewPager);
    }

    /**
     * onPageScrolled fires on every scroll frame and moves the bars continuously. onPageSelected
     * updates selection, which with a pager attached only refreshes the bars' visibility, gravity
     * and colour.
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
            QLog.d(TAG, "position[%s] offset[%s] px[%s]", position, positionOffset, positionOffsetPixel);
            moveHighlightHorizontal(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            QLog.d(TAG, "onPageSelected: %s", position);
            setSelectedNavigationIndex(position);
        }
    };

    /**
     * Binds each view to the data at the same index, passing the current style and a button config
     * built from the item's internal URL.
     */
    private void updateContent() {
        for(int i = 0; i < getNavItemCount(); i++) {
            BelsatroNavigationData data = dataList.get(i);
            BelsatroNavigationView nav = viewList.get(i);

            nav.setParentStyle(style);
            nav.setButtonConfig(BelsatroButtonConfig.create(data.getInternalUrl()).setNavData(data));
        }
    }

    /**
     * Hides both bars when nothing is selected or neither colour is set.
     */
    private void updateHighlights(BelsatroNavigationView selectedView) {
        if(selectedView == null || (startHighlightColor == null && endHighlightColor == null)) {
            startHighlight.setVisibility(View.GONE);
            endHighlight.setVisibility(View.GONE);
            return;
        } else if (selectedView.getWidth() <= 0) {
            // Waiting for layout change
            selectedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself first so the retry happens once, after the
                    // view's first layout gives it a width.
                    v.removeOnLayoutChangeListener(this);
                    updateHighlights(selectedView);
                }
            });
            return;
        }

        int width = selectedView.getMeasuredWidth();
        int height = selectedView.getMeasuredHeight();

        // Horizontal bars sit at the top (start) and bottom (end) with the width reduced by the
        // padding on both sides; vertical bars sit left and right with the height reduced by one
        // padding.
        if(startHighlightColor != null) {
            if(linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                BelsatroUtil.view(startHighlight).setGravity(Gravity.TOP).setVisibility(View.VISIBLE);
                animateHighlightWidth(startHighlight, width - (highlightPadding * 2));
            } else {
                BelsatroUtil.view(startHighlight).setGravity(Gravity.LEFT).setVisibility(View.VISIBLE);
                animateHighlightHeight(startHighlight, height - highlightPadding);
            }
            startHighlight.setCardBackgroundColor(startHighlightColor);
            animateHighlight(startHighlight, selectedView);
        } else {
            startHighlight.setVisibility(View.GONE);
        }
        if(endHighlightColor != null) {
            if(linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                BelsatroUtil.view(endHighlight).setGravity(Gravity.BOTTOM).setVisibility(View.VISIBLE);
                animateHighlightWidth(endHighlight, width - (highlightPadding * 2));
            } else {
                BelsatroUtil.view(endHighlight).setGravity(Gravity.RIGHT).setVisibility(View.VISIBLE);
                animateHighlightHeight(endHighlight, height - highlightPadding);
            }
            endHighlight.setCardBackgroundColor(endHighlightColor);
            animateHighlight(endHighlight, selectedView);
        } else {
            endHighlight.setVisibility(View.GONE);
        }

        // Recorded last so that the animations in this call still see whether any view was
        // highlighted before.
        this.previouslyHighlightedView = selectedView;
    }
}
