/*
 * Builds a rating tile from the participant_skin_default_rating layout, handing the running
 * number, image, title and rating bar views to components, with white text defaults. onUpdate
 * fills the running number, rebinds the click handler and shows the video tag only when the
 * participant has a video. The lifecycle callbacks are empty. createView must run before onUpdate,
 * since onUpdate uses the views it stores.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRunningNumber;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;

/**
 * Skin for rating contest that displays the participant image and a rating bar.
 */
public class DefaultRatingParticipantSkin extends AbstractParticipantSkin {

    private View button;
    private TextView runningNumberTextView;
    /**
     * Video tag card, shown or removed per participant in onUpdate.
     */
    private View videoTag;

    @Override
    public View createView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.participant_skin_default_rating, null, false);
        button = v.findViewById(R.id.participant_skin_default_rating_button);
        videoTag = v.findViewById(R.id.participant_view_video_tag_card);
        // Kept local: the rating bar is driven only through its registered component.
        BelsatroRatingBar ratingBar = v.findViewById(R.id.participant_skin_default_rating_bar);
        runningNumberTextView = v.findViewById(R.id.participant_skin_default_rating_running_number);

        registerComponent(new ParticipantSkinRunningNumber(runningNumberTextView).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinImage(v.findViewById(R.id.participant_skin_default_rating_image)));
        registerComponent(new ParticipantSkinTitle(v.findViewById(R.id.participant_skin_default_rating_title)).setDefaultTextColor(Color.WHITE));
        registerComponent(new ParticipantSkinRatingBar(ratingBar));

        return v;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        // The base-class running number comes first and the participant number string is the
        // fallback; when both are empty, the text is left unchanged.
        String runningNumber = getRunningNumber();
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = participant.getNumberString();
        }

        if (!TextUtils.isEmpty(runningNumber)) {
            runningNumberTextView.setText(runningNumber);
        }

        // Replaced on each update so a click opens the participant from the latest update.
        button.setOnClickListener(new OnBelsatroContentClick().setData(participant));
        // GONE rather than INVISIBLE, so a tile without video frees the tag's space in the layout.
        videoTag.setVisibility(BelsatroVideoData.hasVideo(participant.getVideo()) ? View.VISIBLE : View.GONE);
    }
}
