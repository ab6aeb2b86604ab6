package com.belsatro.sdk.util.view.contest.skin.component;

import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;

/**
 * Displays the rating that the current user has given to the participant (as opposed
 * to displaying the current average rating of the participant across all voters)
 * If the contest is not rating enabled, no rating text is displayed
 */
public class ParticipantSkinRatingText implements SkinComponent {

    private final TextView ratingTextView;

    public ParticipantSkinRatingText(TextView ratingTextView) {
        this.ratingTextView = ratingTextView;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();

        if (ratingConfig == null) {
            // With no rating config the text is left unchanged, not cleared.
            return;
        }

        BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();
        int maxRatingPerParticipant = ratingConfig.getMaxPerParticipant();
        // Converts the user's own vote total into rating units. For example, 6 votes with max per
        // participant 10 and max rating 5 shows 3.0. Casting to float first keeps the fraction.
        float rating = (float) myVotes.getTotalCount() / maxRatingPerParticipant * ratingConfig.getMaxRating();

        ratingTextView.setText(String.format("%.1f", rating));
    }
}
