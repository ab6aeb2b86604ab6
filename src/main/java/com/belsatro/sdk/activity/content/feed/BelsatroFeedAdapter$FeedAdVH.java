package com.belsatro.sdk.activity.content.feed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.view.ad.BelsatroAdView;

/**
 * View holder for banner.
 */
class BelsatroFeedAdapter$FeedAdVH extends RecyclerView.ViewHolder {

    final BelsatroAdView adView;

    public BelsatroFeedAdapter$FeedAdVH(View itemView) {
        super(itemView);
        // The inflated root itself must be a BelsatroAdView, otherwise this cast throws a
        // ClassCastException.
        adView = (BelsatroAdView) itemView;
    }
}
