/*
 * An Android frame view that shows one article in one of two modes. Thumbnail mode binds the
 * fields straight into an inflated linear layout through a stack view holder, and full mode hosts
 * a RecyclerView fed by a shared adapter. Data arrives either as a key loaded through the SDK or
 * as an article object, and update(data) wires clicks, applies the style, picks thumbnail or
 * content fields, then rebinds the stack or notifies the adapter. Only full mode keeps a live
 * connection that reloads the article when it changes. Click listeners and background colour are
 * redirected to the thumbnail layout or an alternate background view when one exists.
 */
package com.belsatro.sdk.util.view.article;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.ArticleAdapter;
import com.belsatro.sdk.activity.content.article.BelsatroArticleLayoutManager;
import com.belsatro.sdk.activity.content.article.StackVH;
import com.belsatro.sdk.activity.contest.ColorParser;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import io.realm.RealmList;

import java.util.Objects;

@SuppressWarnings("unused")
public class BelsatroArticleView extends BelsatroLifecycleFrameLayout {

    /**
     * One instance is kept for the view's lifetime and survives mode switches, so both modes read
     * the same item list.
     */
    private ArticleAdapter adapter;
    private String articleKey;

    private ArticleFirebaseConnection firebaseConnection = null;
    /** The article that firebaseConnection listens to. */
    private String connectedArticleKey;
    /**
     * Non-null only in full mode; setThumbnails(true) clears it.
     */
    private RecyclerView recyclerView;
    /**
     * Non-null only in thumbnail mode; setThumbnails(false) clears it.
     */
    private LinearLayout thumbnailLinearLayout;

    /**
     * Built lazily by updateThumbnail and dropped on a switch to full mode, so a new holder wraps
     * each newly inflated thumbnail layout.
     */
    private StackVH rootStackViewHolder;

    /**
     * Null only until the first setThumbnails call; isThumbnails treats null as thumbnail mode.
     */
    private Boolean thumbnails = null;
    private BelsatroResultListener<BelsatroArticleData> listener;
    private View background;
    /**
     * Last colour parsed from a style, reapplied by setAltBackground so a background view attached
     * later still gets it.
     */
    private Integer backgroundColor = null;
    private BelsatroSdkHelper.OnErrorListener onErrorListener;

    public BelsatroArticleView(Context context) {
        super(context);
        // In the layout editor nothing is built: the adapter stays null and no child layout is
        // inflated.
        if (isInEditMode()) return;
        adapter = new ArticleAdapter();
        init();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;
        adapter = new ArticleAdapter();
        init();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) return;
        adapter = new ArticleAdapter();
        init();
    }

    private void applyStyle(@Nullable BelsatroStyle style) {
        // A null style yields null padding, zero elevation and whatever gravity getGravity returns
        // for null.
        BelsatroRectangle padding = style != null ? style.getPadding() : null;
        String bgColor = style != null ? style.getBgColor() : null;

        // The colour only changes when the style has one; a style without a colour leaves the
        // previous colour in place.
        if (bgColor != null) {
            backgroundColor = ColorParser.parseHexColor(bgColor);
            setBackgroundColor(backgroundColor);
        }

        // Gradients reach only the alternate background view; without one setGradientBackground
        // does nothing.
        if (style != null && style.getBgGradient() != null)
            setGradientBackground(style);

        float dpElevation = style != null ? style.getElevation() : 0f;
        int pxElevation = BelsatroUtil.view().dpToPx(dpElevation);

        if (this.thumbnailLinearLayout != null) {
            BelsatroUtil.view(thumbnailLinearLayout).applyPadding(padding);

            // This uses the overridden hasOnClickListeners, which checks the thumbnail layout, so
            // the ripple depends on setupClick having run first, as it does in update(data).
            if (hasOnClickListeners()) {
                thumbnailLinearLayout.setClickable(true);
                BelsatroUtil.view(thumbnailLinearLayout).setupRippleForeground(style);
            }
            // The cast relies on the inflated child being a direct child of this FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbnailLinearLayout.getLayoutParams();
            int gravity = BelsatroUtil.view().getGravity(style);
            layoutParams.gravity = gravity;
            thumbnailLinearLayout.setLayoutParams(layoutParams);
        }

        if (recyclerView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
            int gravity = BelsatroUtil.view().getGravity(style);
            layoutParams.gravity = gravity;
            recyclerView.setLayoutParams(layoutParams);
            ViewCompat.setElevation(recyclerView, pxElevation);
        }
    }

    private void init() {
        /*
        Set default to thumbnails. User can use this later to
        set the layout to use the full content view
         */
        setThumbnails(true);
        // Clipping is turned off so that elevated children and their shadows can draw past the
        // bounds.
        setClipToPadding(false);
        setClipChildren(false);
        setFocusable(true);
        setClickable(true);
        setWillNotDraw(false);
    }

    private void setGradientBackground(@NonNull BelsatroStyle style) {
        if (background != null) {
            BelsatroUtil.view(background)
                    .setBackgroundGradient(style);
        }
    }

    private void setupClick(BelsatroArticleData data) {
        if (data == null) return;

        BelsatroNavigationData navigation = data.getNavigation();
        // Cases: with an internal URL, thumbnail mode gets a navigation click unless the URL
        // counts as undefined, and full mode gets none; with no navigation, thumbnail mode gets a
        // click carrying the whole article; a navigation with an empty URL gets no listener.
        if (navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl())) {
            // In thumbnail mode an undefined navigation removes the listener and disables clicking.
            // Full mode never gets a click listener.
            if (isThumbnails()) {
                if (BelsatroUtil.link().isNavigationUndefined(navigation.getInternalUrl())) {
                    setOnClickListener(null);
                    setClickable(false);
                } else setOnClickListener(new OnBelsatroContentClick().setData(navigation));
            } else setOnClickListener(null);
        } else if (navigation == null && isThumbnails())
            setOnClickListener(new OnBelsatroContentClick().setData(data));
        else setOnClickListener(null);
    }

    private void startArticleListener() {
        // In thumbnails, we wont listen to the updates. A connection to another article is
        // replaced.
        if (isThumbnails() || (firebaseConnection != null && CTextUtils.isSame(connectedArticleKey, articleKey))) return;
        // Only one connection is held, so a connection to an earlier key is stopped before it is
        // replaced.
        if (firebaseConnection != null) firebaseConnection.stopConnection();

        connectedArticleKey = articleKey;
        firebaseConnection = ArticleFirebaseConnection.init(articleKey);
        // Each update callback reloads through updateArticleData using the current articleKey.
        firebaseConnection.setOnUpdate(this::updateArticleData);
        firebaseConnection.startConnection(getLifecycleOwner());
    }

    private void updateArticleData() {
        BelsatroSDK.getArticle(articleKey)
                .onData((data) ->
                        update(data)
                ).onError((err, msg) -> {
                    // A failed load clears the view before the error is forwarded, so stale
                    // content is not left showing.
                    update((BelsatroArticleData) null);
                    BelsatroSdkHelper.OnErrorListener listener = onErrorListener;
                    if (listener != null)
                        listener.onError(err, msg);
                }).load();
    }

    private void updateThumbnail() {
        if (thumbnailLinearLayout == null) return;

        if (rootStackViewHolder == null) {
            // The id is set before the holder wraps the layout.
            thumbnailLinearLayout.setId(R.id.stack_content);
            rootStackViewHolder = new StackVH(adapter, thumbnailLinearLayout);
        }

        // Null items are skipped but keep their index, so each field binds at its position in the
        // adapter.
        for (int i = 0; i < adapter.getRealItemCount(); i++) {
            ArticleFieldData fieldData = (ArticleFieldData) adapter.getItem(i);
            if (fieldData == null) continue;
            rootStackViewHolder.bindField(fieldData, i);
        }

        // If we have less fields than the old amount, remove those won't use
        rootStackViewHolder.removeFrom(adapter.getRealItemCount());
        thumbnailLinearLayout.requestLayout();
        thumbnailLinearLayout.postInvalidate();
        thumbnailLinearLayout.forceLayout();
    }

    @Override
    public boolean hasOnClickListeners() {
        if (this.thumbnailLinearLayout != null) {
            // Side effect: each check marks the thumbnail layout clickable.
            thumbnailLinearLayout.setClickable(true);
            return this.thumbnailLinearLayout.hasOnClickListeners();
        }
        return super.hasOnClickListeners();
    }

    public boolean isThumbnails() {
        return thumbnails == null || thumbnails;
    }

    public void setAltBackground(@Nullable View altBackground) {
        background = altBackground;
        // Reapplies the stored colour, or transparent if no style colour was set, so it is routed
        // to the new background view.
        setBackgroundColor(Objects.requireNonNullElse(backgroundColor, Color.TRANSPARENT));
    }

    @Override
    public void setBackgroundColor(int color) {
        if (background != null) {
            // With an alternate background, this view stays transparent and the colour goes to the
            // card background or the plain view instead.
            super.setBackgroundColor(Color.TRANSPARENT);
            if (background instanceof CardView) {
                CardView cardView = (CardView) background;
                cardView.setCardBackgroundColor(color);
            } else {
                background.setBackgroundColor(color);
            }
        } else {
            if (recyclerView != null)
                recyclerView.setBackgroundColor(color);
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // In thumbnail mode the listener sits on the inner layout, which gets the ripple in
        // applyStyle.
        if (thumbnailLinearLayout != null)
            thumbnailLinearLayout.setOnClickListener(l);
        else super.setOnClickListener(l);
    }

    public void setOnDataChangeListener(BelsatroResultListener<BelsatroArticleData> listener) {
        this.listener = listener;
    }

    public BelsatroArticleView setOnErrorListener(BelsatroSdkHelper.OnErrorListener listener) {
        onErrorListener = listener;
        return this;
    }

    public void setRecyclerNestedScrollingEnabled(boolean enabled) {
        if (recyclerView != null)
            recyclerView.setNestedScrollingEnabled(enabled);
    }

    public void setRecyclerPadding(int left, int top, int right, int bottom) {
        if (this.recyclerView != null)
            this.recyclerView.setPadding(left, top, right, bottom);
    }

    /**
     * Set this as true if you want only the thumbnails to be shown. Keep in mind
     * this is live update-able.
     *
     * @param thumn True if thumbnails, false if full content
     */
    public void setThumbnails(boolean thumn) {
        // The first call always counts as a change, so init always inflates a layout.
        boolean changed = this.thumbnails == null || thumn != this.thumbnails;
        this.thumbnails = thumn;

        if (!changed) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The old layout is removed before the new one is inflated, so only one child layout
        // exists at a time.
        removeAllViews();
        if (thumn) {
            if (recyclerView != null) {
                // The adapter and layout manager are detached before the recycler reference is
                // dropped.
                recyclerView.setAdapter(null);
                recyclerView.setLayoutManager(null);
                recyclerView = null;
            }

            // Inflated with attachToRoot true, so v is this view and findViewById searches the new
            // child.
            View v = inflater.inflate(R.layout.belsatro_article_thumbnail, this, true);
            thumbnailLinearLayout = v.findViewById(R.id.article_thumbnail_layout);
        } else {
            // The thumbnail stack stays empty until the next update, because setThumbnails binds
            // no data.
            if (thumbnailLinearLayout != null)
                thumbnailLinearLayout = null;
            if (rootStackViewHolder != null)
                rootStackViewHolder = null;

            View v = inflater.inflate(R.layout.belsatro_article_content_layout, this, true);
            recyclerView = v.findViewById(R.id.belsatro_article_content_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new BelsatroArticleLayoutManager(getContext()));
            recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            RecyclerView.ItemAnimator animator = this.recyclerView.getItemAnimator();
            // With change animations off, rebinding an item does not cross-fade it.
            if (animator instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            recyclerView.setAdapter(adapter);
        }
    }

    public void update(String articleKey) {
        this.articleKey = articleKey;
        // An empty key clears the view at once; any other key loads the article asynchronously.
        if(CTextUtils.isEmpty(articleKey))
            update((BelsatroArticleData) null);
        else updateArticleData();
    }

    public void update(BelsatroArticleData data) {
        // A null article removes the click listener, resets the style and empties the adapter.
        if (data == null) {
            setOnClickListener(null);
            applyStyle(null);
            adapter.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        // The key is taken from the data so the live connection follows this article.
        this.articleKey = data.getKey();

        startArticleListener();
        setupClick(data);

        // The thumbnail style is used in thumbnail mode and the full style otherwise.
        BelsatroStyle style = thumbnails != null && thumbnails ? data.getThumbnailStyle() : data.getStyle();
        applyStyle(style);
        boolean showThumbnails = isThumbnails();
        RealmList<ArticleFieldData> thumbnailContent = data.getThumbnail();
        RealmList<ArticleFieldData> realContent = data.getContent();

        // If we have only thumnails data, show only thumbnail content
        // even if we're in real content mode.
        // In thumbnail mode without thumbnail data, fall back to the real content
        if ((showThumbnails && thumbnailContent != null && !thumbnailContent.isEmpty()) ||
                (realContent == null || realContent.isEmpty()))
            realContent = thumbnailContent;

        adapter.setItems(realContent, showThumbnails);

        // Thumbnails are bound directly into the stack, while full mode lets the recycler rebind
        // from the adapter.
        if (this.isThumbnails())
            updateThumbnail();
        else
            adapter.notifyDataSetChanged();

        // The listener is read into a local copy and is called only after the view has been
        // updated.
        BelsatroResultListener<BelsatroArticleData> l = listener;
        if (l != null)
            l.onResult(data);
    }

}
