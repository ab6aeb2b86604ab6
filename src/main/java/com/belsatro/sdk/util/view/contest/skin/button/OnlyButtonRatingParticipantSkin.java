/*
 * Builds a participant skin made of a single rating bar. createView inflates the layout and
 * registers the bar as a component, and that component does all the per-participant work, so
 * onUpdate adds nothing.
 */
package com.belsatro.sdk.util.view.contest.skin.button;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;

public class OnlyButtonRatingParticipantSkin extends AbstractParticipantSkin {

    public OnlyButtonRatingParticipantSkin() {
    }

    @NonNull
    @Override
    public View createView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.participant_skin_only_button_rating, null, true);
        // The cast requires the view with this id to be a BelsatroRatingBar; any other type throws
        // ClassCastException when the view is created.
        registerComponent(new ParticipantSkinRatingBar((BelsatroRatingBar) v.findViewById(R.id.participant_skin_only_button_rating_bar)));
        return v;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
    }
}
