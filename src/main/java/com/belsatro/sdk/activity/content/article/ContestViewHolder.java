/*
 * Binds a contest thumbnail by setting its contest key, or null when the field has none. The
 * view's own touch handling and default clicks are switched off, while its inner button is kept
 * enabled, focusable and clickable.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.util.view.contest.BelsatroContestView;

public final class ContestViewHolder extends ArticleViewHolder {

    public final BelsatroContestView contest;

    public ContestViewHolder(View itemView) {
        super(itemView);
        contest = itemView.findViewById(R.id.contest_content);
    }

    @Override
    public View getCentralView() {
        return contest;
    }

    @Override
    public void update(ArticleFieldData field) {
        BelsatroContestData contestData = field.getContest();
        if (contestData != null) {
            contest.setContestKey(contestData.getKey());
        } else {
            contest.setContestKey(null);
        }

        // The reset runs on every bind, so a recycled view never keeps a touch listener or default
        // clicks from an earlier use.
        contest.setOnTouchListener(null);
        contest.enableDefaultClicks(false);
        contest.button.setEnabled(true);
        contest.button.setFocusable(true);
        contest.button.setClickable(true);
    }
}
