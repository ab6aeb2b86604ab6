/*
 * Binds an ad row by passing the field's ad and the holder's current adapter position to the
 * BelsatroAdView that makes up the whole row.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;

/**
 * The row view itself must be a BelsatroAdView; otherwise the constructor's cast throws.
 */
public final class AdViewHolder extends ArticleViewHolder {

    public final BelsatroAdView adView;

    public AdViewHolder(View itemView) {
        super(itemView);
        adView = (BelsatroAdView) itemView;
    }

    @Override
    public View getCentralView() {
        return adView;
    }

    @Override
    public void update(ArticleFieldData field) {
        // The position comes from getBindingAdapterPosition at bind time, so the ad view receives
        // the row's index in this adapter.
        adView.update(field.getAd(), getBindingAdapterPosition());
    }
}
