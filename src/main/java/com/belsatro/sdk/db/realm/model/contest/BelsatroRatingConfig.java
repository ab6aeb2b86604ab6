package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * Rating settings of a contest. A contest with a rating config is rated instead of voted.
 */
public class BelsatroRatingConfig extends RealmObject {

    private int maxRating;
    private int maxPerParticipant;
    private boolean subRatings;
    private boolean allRatingsRequired;
    private boolean submitButton;

    public int getMaxRating() {
        return maxRating;
    }

    public int getMaxPerParticipant() {
        return maxPerParticipant;
    }

    public boolean hasSubRatings() {
        return subRatings;
    }

    public boolean isAllRatingsRequired() {
        return allRatingsRequired;
    }

    public boolean isSubmitButton() {
        return submitButton;
    }
}
