/*
 * Base row holder for article fields. Each subclass names the central view that the adapter styles
 * and overrides update to fill in field content. The row size is applied to the whole item view,
 * and a thumbnail flag is kept for subclasses to read.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class ArticleViewHolder extends RecyclerView.ViewHolder {

    private boolean thumbnail;

    public ArticleViewHolder(View itemView) {
        super(itemView);
    }

    public abstract View getCentralView();

    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    /**
     * Does nothing by default, so a holder that does not override it shows only the shared
     * styling.
     */
    public void update(ArticleFieldData field) { }

    public void setSize(BelsatroStyle styles) {
        BelsatroUtil.view(itemView).setViewSize(styles);
    }
}
