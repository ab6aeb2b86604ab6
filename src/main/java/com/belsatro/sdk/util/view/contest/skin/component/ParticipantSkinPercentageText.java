/*
 * Shows the participant's share of the contest's total votes as a whole percent. When votes are
 * hidden the view is INVISIBLE and its text is a single space, so it keeps its place in the
 * layout.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class ParticipantSkinPercentageText implements SkinComponent {

    private final TextView percentageTextView;

    public ParticipantSkinPercentageText(TextView percentageTextView) {
        this.percentageTextView = percentageTextView;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        boolean showVotes = !contestData.isVotesHidden();
        percentageTextView.setVisibility(showVotes ? View.VISIBLE : View.INVISIBLE);
        if (showVotes) {
            long participantVotes = participantData.getVoteCountData().getTotalVoteCount();
            long totalVotes = contestData.getVoteCountData().getTotalVoteCount();
            int percentage = BelsatroUtil.text().getPercentage(participantVotes, totalVotes);
            // Example: 25 of 100 votes gives 25, printed as 25%, because %% writes a literal
            // percent sign.
            percentageTextView.setText(String.format("%d%%", percentage));
        } else {
            percentageTextView.setText(" ");
        }
    }
}
