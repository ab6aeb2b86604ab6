/*
 * Fills a topic follow button from the field's follow data and style. The adapter skips the
 * rounded background for this holder.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.follow.TopicFollowButton;

public final class FollowViewHolder extends ArticleViewHolder {

    public final TopicFollowButton follow;

    public FollowViewHolder(View itemView) {
        super(itemView);
        follow = itemView.findViewById(R.id.follow_content);
    }

    @Override
    public View getCentralView() {
        return follow;
    }

    @Override
    public void update(ArticleFieldData field) {
        follow.update(field.getFollow(), field.getStyle());
    }
}
