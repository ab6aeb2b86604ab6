/*
 * Binds a RecyclerView feed whose rows are either article cards or ad banners. onCreateHolder
 * picks the holder from the view type: type 4 inflates an ad view and creates it from adData, and
 * every other type inflates an article thumbnail card. onBindRowHolder looks the type up again by
 * position and then either styles the card through applyThumbnailStyle, sets its elevation and
 * hands the article to its view, or refreshes the ad with the row position. The public spacing
 * field is read by both header and row binding to set the vertical gaps.
 */
package com.belsatro.sdk.activity.content.feed;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.material.card.MaterialCardView;

public final class BelsatroFeedAdapter extends AdvancedAbstractAdapter {

    private final static String LOG_TAG = "BelsatroFeedAdapter";

    /**
     * A pixel gap added below every row, above the first row and below the header; it stays -1
     * until a caller assigns it, and that value is used as is.
     */
    public int spacing = -1;

    /**
     * Read from resources when the adapter is constructed, so BelsatroSettings must already hold a
     * context at that point.
     */
    public int defaultElevation = BelsatroSettings.getContext().getResources()
            .getDimensionPixelSize(R.dimen.belsatro_feed_default_elevation);

    // ads module
    public AdData adData;

    public BelsatroFeedAdapter() {
        // default ctor
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 4: {
                // ad view for feed
                FeedAdVH feedAdVH = new FeedAdVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_ad_content, parent, false));
                // create runs once per inflated holder, with whatever adData holds at that moment;
                // each later bind passes adData again through update along with the position.
                feedAdVH.adView.create(adData);
                return feedAdVH;
            }

            default: // article rows and unknown types use the thumbnail row
                return new ContentThumbnailVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_thumbnail_row, parent, false));
        }
    }

    @Override
    public void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object item) {

        // The cast runs before the view type is checked. Every item, ad rows included, must
        // therefore be a BelsatroArticleData or null, or this throws a ClassCastException.
        BelsatroArticleData data = (BelsatroArticleData) item;

        // The type comes from the position, not from the holder, so each case below checks the
        // holder class before casting it.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
            case 2:
                if (holder instanceof ContentThumbnailVH) {
                    ContentThumbnailVH vh = (ContentThumbnailVH) holder;

                    // A null item returns before any styling, so a recycled card keeps the look
                    // and content it was last bound with.
                    if (null == data) {
                        return;
                    }

                    // thumbnail style for row
                    BelsatroStyle thumbnailStyle = data.getThumbnailStyle();
                    applyThumbnailStyle(vh, thumbnailStyle, position);
                    // default elevation
                    vh.cardView.setCardElevation(defaultElevation);

                    vh.articleView.update(data);
                }
                break;
            case 0: {
                if (holder instanceof ContentThumbnailVH) {
                    ContentThumbnailVH vh = (ContentThumbnailVH) holder;

                    // Unlike cases 1 and 2, the default elevation is set before the style, so the
                    // setElevation(0) that the style step makes for rows without a background
                    // colour runs after it.
                    if (null != data) {
                        // default elevation
                        vh.cardView.setCardElevation(defaultElevation);
                        // thumbnail style for row
                        BelsatroStyle thumbnailStyle = data.getThumbnailStyle();
                        applyThumbnailStyle(vh, thumbnailStyle, position);

                        vh.articleView.update(data);
                    }
                }
            }
            break;
            case 4: {
                // Ad rows ignore the cast article data; only adData and the position reach the ad
                // view.
                QLog.d(LOG_TAG, "Binding ad... at position %d", position);
                if (holder instanceof FeedAdVH) {
                    FeedAdVH vh = (FeedAdVH) holder;
                    vh.adView.update(adData, position);
                }
            }
            break;
        }
    }

    @Override
    public void onBindHeaderVH(EmptyHeaderViewHolder holder, int position, View item) {
        super.onBindHeaderVH(holder, position, item);

        // Sets the header's bottom margin to spacing and its other three margins to 0.
        BelsatroUtil.view(holder.itemView).setMargin(0, 0, 0, spacing);
    }

    /**
     * Applies the thumbnail style (margins, padding and background) to a single row.
     */
    public void applyThumbnailStyle(@NonNull ContentThumbnailVH holder,
                                    @Nullable BelsatroStyle style, int position) {

        // All three stay null when style is null, which sends every block below to its default
        // branch.
        BelsatroRectangle margin = null;
        BelsatroRectangle padding = null;
        String bgColor = null;

        // style
        if (null != style) {
            margin = style.getMargin();
            padding = style.getPadding();
            bgColor = style.getBgColor();
        }

        ViewUtilEngine cardEngine = BelsatroUtil.view(holder.cardView);

        // card layout params
        if (null != margin) {
            // Worked example: with spacing 16, a style top margin of 4 dp and bottom margin 0,
            // position 0 gets a top of 16 plus dpToPx(4), any other position gets just dpToPx(4),
            // and every row gets a bottom of 16.
            cardEngine.setMargin(
                    BelsatroUtil.view().dpToPx(margin.getLeft()),
                    (position == 0 ? spacing : 0) + BelsatroUtil.view().dpToPx(margin.getTop()),
                    BelsatroUtil.view().dpToPx(margin.getRight()),
                    spacing + BelsatroUtil.view().dpToPx(margin.getBottom()));
        } else {
            // apply default spacing if there is no margins
            cardEngine.setMargin(0, (position == 0 ? spacing : 0), 0, spacing);
        }

        // card padding
        if (null != padding) {
            cardEngine.setPadding(BelsatroUtil.view().dpToPx(padding.getLeft()),
                    BelsatroUtil.view().dpToPx(padding.getTop()),
                    BelsatroUtil.view().dpToPx(padding.getRight()),
                    BelsatroUtil.view().dpToPx(padding.getBottom()));
        } else {
            // Padding is reset explicitly so that a recycled card does not keep the padding of an
            // earlier styled row.
            cardEngine.setPadding(0);
        }

        // card background color
        if (null != bgColor && !bgColor.isEmpty()) {
            // Here style is non-null because bgColor came from it; the else branch can pass a null
            // style, and the two branches differ only in the elevation reset.
            cardEngine.applyRadiusBackground(style);
        } else {
            // Without a background color, elevation 0 means the card casts no shadow, and a
            // recycled card loses the previous row's background.
            holder.cardView.setElevation(0);
            cardEngine.applyRadiusBackground(style);
        }

    }

    /**
     * View holder for content thumbnail row.
     */
    static class ContentThumbnailVH extends RecyclerView.ViewHolder {
        final MaterialCardView cardView;

        final BelsatroArticleView articleView;

        public ContentThumbnailVH(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.article_thumbnail_row_card);
            // The card's own colour is made transparent once, when the holder is created, and
            // visible backgrounds are set later by applyRadiusBackground at bind time.
            cardView.setCardBackgroundColor(Color.TRANSPARENT);

            articleView = itemView.findViewById(R.id.article_thumbnail_row_content_view);
            // Puts the article view in thumbnail mode once for every row this holder will serve.
            articleView.setThumbnails(true);
        }
    }

    /**
     * View holder for banner.
     */
    static class FeedAdVH extends RecyclerView.ViewHolder {

        final BelsatroAdView adView;

        public FeedAdVH(View itemView) {
            super(itemView);
            // The inflated root itself must be a BelsatroAdView, otherwise this cast throws a
            // ClassCastException.
            adView = (BelsatroAdView) itemView;
        }
    }
}
