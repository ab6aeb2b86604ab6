/*
 * Shows a participant's average rating as text with one decimal, hidden when the contest hides
 * votes. The average is total votes over unique voters, scaled from the per-participant vote range
 * to the displayed rating range.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;

public class ParticipantSkinAverageRatingText implements SkinComponent {

    private final TextView averageRatingText;

    public ParticipantSkinAverageRatingText(TextView averageRatingText) {
        this.averageRatingText = averageRatingText;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        boolean showVotes = !contestData.isVotesHidden();
        if (showVotes) {
            averageRatingText.setVisibility(View.VISIBLE);
        } else {
            averageRatingText.setVisibility(View.GONE);
        }
        // Visibility is already set at this point, so a contest without rating config keeps that
        // visibility but leaves the earlier text untouched.
        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        if (ratingConfig == null) {
            return;
        }
        VoteCountData voteCountData = participantData.getVoteCountData();

        long numVoters = voteCountData.getUniqueVoterCount();
        float averageRating = 0f;

        // With no voters the text shows 0.0 instead of dividing by zero.
        if (numVoters > 0) {
            // Example: 30 votes from 3 voters is 10 each; with maxPerParticipant 10 and maxRating
            // 5 that gives 10 / 10 * 5 = 5.0.
            averageRating = ((float)voteCountData.getTotalVoteCount() / numVoters) / ratingConfig.getMaxPerParticipant() * ratingConfig.getMaxRating();
        }
        averageRatingText.setText(String.format("%.1f", averageRating));
    }
}
