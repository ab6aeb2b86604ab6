/*
 * Shows a participant's vote icon. onUpdate lets BelsatroVoteService style the ImageView with the
 * not-voted color and the primary dark color, then removes the icon from layout with GONE when the
 * contest hides votes. Styling falls through to the interface's empty default.
 */
package com.belsatro.sdk.util.view.contest.skin.component;


import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public class ParticipantSkinVoteCountIcon implements SkinComponent {

    private final ImageView voteCountIcon;
    private int notVotedColor = Color.WHITE;

    public ParticipantSkinVoteCountIcon(ImageView voteCountIcon) {
        this.voteCountIcon = voteCountIcon;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        // The icon is set up even when it is about to be hidden, so it is already current if votes
        // become visible.
        BelsatroVoteService.setupVoteIcon(voteCountIcon, participant, notVotedColor, voteCountIcon.getContext().getResources().getColor(R.color.belsatro_primary_dark));
        if (!contest.isVotesHidden()) {
            voteCountIcon.setVisibility(View.VISIBLE);
        } else {
            voteCountIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateStyle(StyleUtilEngine engine) {
        SkinComponent.super.onUpdateStyle(engine);
    }

    /**
     * Fluent setter; the new color takes effect from the next onUpdate call.
     */
    public ParticipantSkinVoteCountIcon setNotVotedColor(int notVotedColor) {
        this.notVotedColor = notVotedColor;
        return this;
    }
}
