/*
 * Shows an inline voting grid for the field's contest key, styled by the field.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingGridView;

public final class VotingGridViewHolder extends ArticleViewHolder {

    public final BelsatroInlineVotingGridView votingGrid;

    public VotingGridViewHolder(View itemView) {
        super(itemView);
        votingGrid = itemView.findViewById(R.id.content_row_reaction_grid_view);
    }

    @Override
    public View getCentralView() {
        return votingGrid;
    }

    @Override
    public void update(ArticleFieldData field) {
        String key = null;
        if (field.getContest() != null) {
            key = field.getContest().getKey();
        }
        // When the contest is missing or its key is empty, setContent is not called, so a recycled
        // view keeps whatever content it last had.
        if (!CTextUtils.isEmpty(key)) {
            votingGrid.setContent(key, field.getStyle());
        }
    }
}
