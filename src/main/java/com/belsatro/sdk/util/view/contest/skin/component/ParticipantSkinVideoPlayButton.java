/*
 * Shows the play icon only when the participant has a video, and sets it to GONE otherwise. Both
 * branches set the visibility, so a value from an earlier update is always replaced.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.view.View;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public class ParticipantSkinVideoPlayButton implements SkinComponent {

    private final ImageView playImageView;

    public ParticipantSkinVideoPlayButton(ImageView playImageView) {
        this.playImageView = playImageView;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        if (participantData.getVideo() != null) {
            playImageView.setVisibility(View.VISIBLE);
        } else {
            playImageView.setVisibility(View.GONE);
        }
    }
}
