/*
 * Builds a compact rating card from its own layout, registering image, title and rating-bar
 * components with the parent skin in createView. Its own onUpdate does nothing, and the lifecycle
 * overrides only call the parent.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;

public class MiniVoteRatingParticipantSkin extends AbstractParticipantSkin {

    @Override
    public View createView(Context context) {
        // With a null parent the inflated root itself is returned and the attach flag is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_mini_vote_rating, null, true);
        // Held in a local only long enough to pass to the rating component; unlike the vote skin's
        // button, the skin keeps no field for it.
        BelsatroRatingBar ratingBar = view.findViewById(R.id.participant_skin_mini_vote_rating_bar);
        registerComponent(new ParticipantSkinImage(view.findViewById(R.id.participant_skin_mini_vote_rating_image)));
        registerComponent(new ParticipantSkinTitle(view.findViewById(R.id.participant_skin_mini_vote_rating_name)));
        registerComponent(new ParticipantSkinRatingBar(ratingBar));
        return view;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        super.onStop(owner);
    }

    /**
     * Left empty because this skin keeps no view of its own to change per participant.
     */
    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData data) {

    }
}
