/*
 * Mutable Realm row that pairs a sub-rating id with a score; BelsatroMyVotes collects these rows
 * in its subRatings list.
 */
package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * One sub-rating score the user gave a participant.
 */
public class BelsatroSubRating extends RealmObject {

    private String subratingId;
    /**
     * Boxed Integer, so a sub-rating can be stored with no score (null) instead of the 0 a
     * primitive int would default to.
     */
    private Integer value;

    public String getSubratingId() {
        return subratingId;
    }

    public void setSubratingId(String subratingId) {
        this.subratingId = subratingId;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
