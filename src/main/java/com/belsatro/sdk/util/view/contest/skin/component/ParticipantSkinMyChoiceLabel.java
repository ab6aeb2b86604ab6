/*
 * Shows the my-choice label only in a contest without rating config and only when the
 * participant's vote data reports a vote. Otherwise it is INVISIBLE, so it still keeps its space
 * in the layout.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.view.View;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;

public class ParticipantSkinMyChoiceLabel implements SkinComponent {

    private final ImageView myChoiceLabel;

    public ParticipantSkinMyChoiceLabel(ImageView myChoiceLabel) {
        this.myChoiceLabel = myChoiceLabel;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {


        // A null rating config marks a plain voting contest, so rating contests never show the
        // label.
        boolean tracksVotes = contestData.getContestConfig().getRating() == null;

        boolean hasVoted = false;
        VoteCountData voteCountData = participantData.getVoteCountData();
        if (voteCountData.hasVoted()) {
            hasVoted = true;
        }
        int visibility;
        if (tracksVotes && hasVoted) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        myChoiceLabel.setVisibility(visibility);
    }
}
