/*
 * Shows inline voting for the field's contest key and resets the view's height on each bind.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingView;

public final class VotingViewHolder extends ArticleViewHolder {

    public final BelsatroInlineVotingView voting;

    public VotingViewHolder(View itemView) {
        super(itemView);
        voting = itemView.findViewById(R.id.content_row_reaction_view);
    }

    @Override
    public View getCentralView() {
        return voting;
    }

    @Override
    public void update(ArticleFieldData field) {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so a recycled view resizes to its new
        // content.
        voting.getLayoutParams().height = -2;
        String key = null;
        if (field.getContest() != null) {
            key = field.getContest().getKey();
        }
        // Content is set only for a non-empty contest key. Otherwise the view keeps whatever
        // content it last had.
        if (!CTextUtils.isEmpty(key)) {
            voting.setContent(key, field.getStyle());
        }
    }
}
