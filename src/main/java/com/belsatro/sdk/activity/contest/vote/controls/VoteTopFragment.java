/*
 * Shows the user's own free and paid vote counts for one participant as two star badges, plus a
 * my-choice icon and a pending-purchases button. contest and participant are set from outside
 * before updateContent runs, and onResume redraws so that counts changed elsewhere appear on
 * return. The pending state comes from an asynchronous Realm query whose result sets the button's
 * visibility and click target.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

public class VoteTopFragment extends BelsatroContentFragment {

    public BelsatroContestData contest;
    public BelsatroParticipantData participant;

    // views
    public ImageView myChoiceIcon;
    public BelsatroVoteCountStar freeVotesStar;
    public BelsatroVoteCountStar paidVotesStar;
    public Button pendingVotesButton;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_vote_top_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        myChoiceIcon = view.findViewById(R.id.belsatro_vote_top_fragment_my_choice);
        freeVotesStar = view.findViewById(R.id.belsatro_vote_top_fragment_vote_counts_layout_green);
        paidVotesStar = view.findViewById(R.id.belsatro_vote_top_fragment_vote_counts_layout_gold);
        pendingVotesButton = view.findViewById(R.id.belsatro_vote_top_fragment_pending_votes_button);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redraws on every resume, so votes bought or removed while away are reflected.
        updateContent();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (participant == null || contest == null) {
            return;
        }
        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        int freeVotes = myVotes.getFreeCount();
        int paidVotes = myVotes.getPaidCount();
        String freeText = BelsatroUtil.text().formatNumber(freeVotes);
        String paidText = BelsatroUtil.text().formatNumber(paidVotes);

        // animate depending on whether the shown count is unchanged
        BelsatroVoteService.animateVotes(freeVotesStar, freeText.equals(freeVotesStar.getText()));
        BelsatroVoteService.animateVotes(paidVotesStar, paidText.equals(paidVotesStar.getText()));

        // A badge with a zero count is removed from the layout rather than showing 0.
        freeVotesStar.setVisibility(freeVotes > 0 ? View.VISIBLE : View.GONE);
        freeVotesStar.setText(freeText);
        paidVotesStar.setVisibility(paidVotes > 0 ? View.VISIBLE : View.GONE);
        paidVotesStar.setText(paidText);

        // The my-choice icon appears when the user has at least one free or paid vote for this
        // participant.
        if (freeVotes <= 0 && paidVotes <= 0) {
            myChoiceIcon.setVisibility(View.GONE);
        } else {
            myChoiceIcon.setVisibility(View.VISIBLE);
        }

        // Uses the participant's own contest key, not contest.getKey().
        bindPendingPurchases(participant.getContestKey(), participant.getKey());
    }

    public final void bindPendingPurchases(String contestKey, String participantKey) {
        // Counts purchases for this participant whose status is "pending". The contest key is not
        // part of the filter; it only sets the click target below.
        BelsatroRealmHelper.<Boolean>read(realm -> {
            return realm.where(BelsatroPurchaseData.class)
                    .equalTo("participantKey", participantKey)
                    .equalTo("status", "pending")
                    .count() > 0;
        }).onResult(isPending -> {
            // A null query result counts as no pending purchase.
            if (isPending == null) {
                isPending = false;
            }
            pendingVotesButton.setVisibility(isPending ? View.VISIBLE : View.GONE);
            // The listener is attached even when the button is hidden.
            pendingVotesButton.setOnClickListener(new OnBelsatroContentClick()
                    .setTarget("pending_purchase")
                    .setContestKey(contestKey));
        }).runTransactionAsync();
    }
}
