package com.belsatro.sdk.activity.content.feed;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.material.card.MaterialCardView;

/**
 * View holder for content thumbnail row.
 */
class BelsatroFeedAdapter$ContentThumbnailVH extends RecyclerView.ViewHolder {
    final MaterialCardView cardView;

    final BelsatroArticleView articleView;

    public BelsatroFeedAdapter$ContentThumbnailVH(View itemView) {
        super(itemView);

        cardView = itemView.findViewById(R.id.article_thumbnail_row_card);
        // Starts transparent on every new holder. A color is painted later only when the bound
        // style has a background color.
        cardView.setCardBackgroundColor(Color.TRANSPARENT);

        articleView = itemView.findViewById(R.id.article_thumbnail_row_content_view);
        // Thumbnail mode is set once per holder and stays in effect for every reuse of that
        // holder.
        articleView.setThumbnails(true);
    }
}
