/*
 * Sets up a participant's rating bar and chooses how it reacts. Without rating config the bar is
 * disabled. With a single rating it is enabled only while the contest runs, and each change goes
 * to the vote service. With sub-ratings it is disabled, and a click opens the participant's
 * content instead.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import androidx.annotation.NonNull;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

public class ParticipantSkinRatingBar implements SkinComponent {

    private final BelsatroRatingBar ratingBar;

    public ParticipantSkinRatingBar(@NonNull BelsatroRatingBar ratingBar) {
        this.ratingBar = ratingBar;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        ratingBar.setupRating(contestData, participantData);

        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();

        if (ratingConfig == null) {
            ratingBar.setRatingEnabled(false);
        } else if (!contestData.getContestConfig().getRating().hasSubRatings()) {
            ratingBar.setRatingEnabled(contestData.isRunning());
            ratingBar.setOnRatingChangeListener(rating -> {
                // The sub-rating check runs again inside the listener, so it reflects the config
                // at the moment of the change, not at setup.
                if (!contestData.getContestConfig().getRating().hasSubRatings()) {
                    // Maps the bar value back to the vote scale: divide by maxRating, multiply by
                    // maxPerParticipant, then cast to int. Example: a full 5 of maxRating 5 with
                    // maxPerParticipant 10 sends 10.
                    int value = (int) (rating / ratingConfig.getMaxRating() * ratingConfig.getMaxPerParticipant());
                    BelsatroVoteService.getInstance().setRating(contestData.getKey(), participantData.getKey(), value, null, null, null);
                }
            });
        } else { // Rating has sub ratings, so rating is done through the participant content
            ratingBar.setRatingEnabled(false);
            ratingBar.setOnClickListener(click -> new OnBelsatroContentClick().setData(participantData).openContent());
        }
    }
}
