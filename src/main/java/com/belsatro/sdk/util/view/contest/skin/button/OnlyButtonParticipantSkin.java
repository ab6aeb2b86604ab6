/*
 * Builds a participant skin that shows a vote button and a vote count text. createView inflates
 * the layout, keeps the button in a field and registers both components with the base class.
 * onUpdate later forces the button visible, so createView must run before any update or the field
 * is still null.
 */
package com.belsatro.sdk.util.view.contest.skin.button;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteButton;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCount;

public class OnlyButtonParticipantSkin extends AbstractParticipantSkin {

    private BelsatroVoteButton voteButton;

    public OnlyButtonParticipantSkin() {}

    @NonNull
    @Override
    public View createView(Context context) {
        // The root is null, so attachToRoot has no effect and the layout's own root is returned;
        // the caller decides where it is attached.
        View v = LayoutInflater.from(context).inflate(R.layout.participant_skin_only_button, null, true);
        this.voteButton = v.findViewById(R.id.participant_skin_only_button_vote_button);
        registerComponent(new ParticipantSkinVoteButton(voteButton));
        registerComponent(new ParticipantSkinVoteCount((TextView) v.findViewById(R.id.participant_skin_only_button_vote_count_text))
                .setDefaultTextColor(Color.BLACK));
        return v;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        this.voteButton.setVisibility(View.VISIBLE);
    }
}
