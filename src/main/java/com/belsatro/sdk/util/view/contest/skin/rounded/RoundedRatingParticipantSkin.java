/*
 * Inflates the rounded rating card and registers image, title and rating-bar components built from
 * its views with the base skin. On each update the whole card opens the participant's content when
 * tapped. Unlike the plain rounded skin it has no running number, choice label or vote button.
 * createView must run before onUpdate, which uses rootView, and the lifecycle overrides only
 * forward to the base class.
 */
package com.belsatro.sdk.util.view.contest.skin.rounded;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;

public class RoundedRatingParticipantSkin extends AbstractParticipantSkin {

    /**
     * Assigned only by createView; it is null before that.
     */
    private View rootView;

    @Override
    public View createView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_rounded_rating, null, false);

        // Looked up in the inflated layout before registration; the rating-bar component is what
        // drives it.
        BelsatroRatingBar ratingBarComponent = rootView.findViewById(R.id.participant_skin_rounded_rating_bar);

        registerComponent(new ParticipantSkinImage(rootView.findViewById(R.id.participant_skin_rounded_rating_image)).setDefaultImageModifier(3));
        registerComponent(new ParticipantSkinTitle(rootView.findViewById(R.id.participant_skin_rounded_rating_name_text)).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinRatingBar(ratingBarComponent));

        return rootView;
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

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        // The listener is replaced on every update, so a tap always uses the data from the most
        // recent update.
        rootView.setOnClickListener(new OnBelsatroContentClick().setData(participantData));
    }

}
