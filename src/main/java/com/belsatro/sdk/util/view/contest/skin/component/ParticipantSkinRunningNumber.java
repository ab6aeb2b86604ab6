/*
 * Shows a participant's number string in a fixed colour, white unless setDefaultTextColor changes
 * it. The label is GONE only when the contest both hides votes and orders participants by most
 * votes; in every other case it is VISIBLE.
 */
package com.belsatro.sdk.util.view.contest.skin.component;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;

public class ParticipantSkinRunningNumber implements SkinComponent {

    private final TextView runningNumberLabel;

    private int defaultTextColor = Color.WHITE;

    public ParticipantSkinRunningNumber(TextView runningNumberLabel) {
        this.runningNumberLabel = runningNumberLabel;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        boolean votesHidden = contestData.isVotesHidden();
        // equals is called on the constant's API string, so a null order setting simply gives
        // false.
        boolean mostVotedOrder = FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contestData.getContestConfig().getParticipantOrder());


        runningNumberLabel.setVisibility(votesHidden && mostVotedOrder ? View.GONE : View.VISIBLE);
        String number = participantData.getNumberString();
        runningNumberLabel.setText(number);
        // The colour is set again on every update from the field, so a change through the setter
        // shows from the next update on.
        runningNumberLabel.setTextColor(defaultTextColor);
    }

    public ParticipantSkinRunningNumber setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        return this;
    }
}
