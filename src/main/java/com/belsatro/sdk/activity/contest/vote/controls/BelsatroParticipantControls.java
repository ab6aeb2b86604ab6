/*
 * Defines the contract the participant pager uses for its voting or rating controls: each
 * participant change goes through updateControls, and the three attach methods supply optional
 * fragments for the top, scroll and bottom slots.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public interface BelsatroParticipantControls {
    void updateControls(@NonNull BelsatroContestData contest, @NonNull BelsatroParticipantData participant, int position);
    Fragment attachTop();
    Fragment attachScroll();
    Fragment attachBottom();
}
