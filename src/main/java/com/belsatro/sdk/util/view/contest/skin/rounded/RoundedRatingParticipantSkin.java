package com.belsatro.sdk.util.view.contest.skin.rounded;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.d_2;
import androidx.lifecycle.s_2;

import com.belsatro.sdk.R$id;
import com.belsatro.sdk.R$layout;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;

public class RoundedRatingParticipantSkin extends AbstractParticipantSkin {

    private View rootView;

    @Override
    public View createView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R$layout.participant_skin_rounded_rating, null, false);

        BelsatroRatingBar ratingBarComponent = rootView.findViewById(R$id.participant_skin_rounded_rating_bar);

        registerComponent(new ParticipantSkinImage(rootView.findViewById(R$id.participant_skin_rounded_rating_image)).setDefaultImageModifier(3));
        registerComponent(new ParticipantSkinTitle(rootView.findViewById(R$id.participant_skin_rounded_rating_name_text)).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinRatingBar(ratingBarComponent));

        return rootView;
    }

    @Override
    public void onCreate(s_2 owner) {
        d_2.a(this, owner);
    }

    @Override
    public void onDestroy(s_2 owner) {
        d_2.b(this, owner);
    }

    @Override
    public void onStart(s_2 owner) {
        d_2.e(this, owner);
    }

    @Override
    public void onStop(s_2 owner) {
        d_2.f(this, owner);
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        rootView.setOnClickListener(new OnBelsatroContentClick().setData(participantData));
    }

}
