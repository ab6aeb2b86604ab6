/*
 * Shows the bottom vote controls for one contest participant: the participant's number and title,
 * the total vote count and percentage, and the vote, remove-vote, buy-more and share buttons. A
 * caller sets index, contest and participant and then calls updateContent. That method does
 * nothing until both objects are set and redraws only inside the canGiveAnyVote callback. The
 * remove-vote button goes to the shared vote service. The buy-more button opens the shop and
 * stores a ShopVoteNotifier in purchaseFlow, which onResume uses once to show a toast when the
 * user comes back.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.purchase.ShopVoteNotifier;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;

public class VoteBottomFragment extends BelsatroContentFragment {

    /**
     * One shared service instance, used by the remove-vote click handler.
     */
    public final BelsatroVoteService voteService = BelsatroVoteService.getInstance();

    /**
     * Zero-based position of the participant. It is used only to build the displayed number (index
     * + 1) when the participant has no number string of its own.
     */
    public int index;
    public BelsatroParticipantData participant;
    public BelsatroContestData contest;
    /**
     * Set by openShop just before the shop opens, and cleared in onResume after its toast, so at
     * most one toast is shown per shop visit.
     */
    public ShopVoteNotifier purchaseFlow;

    // views
    public View controlLayout;
    public View countsLayout;
    public BelsatroVoteButton voteButton;
    public CardView unvoteButtonLayout;
    public ImageButton unvoteButton;
    public TextView numberText;
    public TextView titleText;
    public TextView votePercentageText;
    public View votePercentageDivider;
    public TextView voteCountText;
    public ImageView totalVoteIcon;
    public Button buyMoreButton;
    public ImageButton shareButton;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_vote_bottom_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        // Views are looked up once here; updateContent relies on them being set, while updateShare
        // still checks shareButton for null.
        controlLayout = findViewById(R.id.belsatro_vote_bottom_fragment_control_layout);
        countsLayout = findViewById(R.id.belsatro_vote_bottom_fragment_counts_layout);
        voteButton = (BelsatroVoteButton) findViewById(R.id.belsatro_vote_bottom_fragment_vote_button);
        unvoteButtonLayout = (CardView) findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button_layout);
        unvoteButton = (ImageButton) findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button);
        numberText = (TextView) findViewById(R.id.belsatro_vote_bottom_fragment_number_text);
        titleText = (TextView) findViewById(R.id.belsatro_vote_bottom_fragment_title_text);
        votePercentageText = (TextView) findViewById(R.id.belsatro_vote_bottom_fragment_vote_percentage_text);
        votePercentageDivider = findViewById(R.id.belsatro_vote_bottom_fragment_vote_percentage_divider);
        voteCountText = (TextView) findViewById(R.id.belsatro_vote_bottom_fragment_vote_count);
        totalVoteIcon = (ImageView) findViewById(R.id.belsatro_vote_bottom_fragment_total_vote_icon);
        buyMoreButton = (Button) findViewById(R.id.belsatro_vote_bottom_fragment_buy_more_button);
        shareButton = (ImageButton) findViewById(R.id.belsatro_vote_bottom_fragment_share_button);

        unvoteButton.setOnClickListener(v -> {
            // A click can arrive before updateControls has supplied data; in that case it is
            // ignored.
            if (contest == null || participant == null) {
                return;
            }
            // Removes a vote for this participant in this contest; the two trailing arguments are
            // passed as null.
            voteService.setUnVote(contest.getKey(), participant.getKey(), null, null);
        });

        // The button hides its own count because the total is shown separately in voteCountText.
        voteButton.setVoteCountVisible(false);
        buyMoreButton.setOnClickListener(this::openShop);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // On return from the shop opened by openShop, the stored notifier shows its toast.
        // Clearing the field afterwards keeps later resumes from repeating it.
        if (purchaseFlow != null) {
            purchaseFlow.showVoteToast();
        }
        purchaseFlow = null;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (participant == null || contest == null) {
            return;
        }
        // canVote may be null; it is then treated like false, and the vote button becomes
        // invisible. Every view update below runs in this callback, so all of them reflect the
        // same answer.
        BelsatroVoteService.canGiveAnyVote(contest, participant, canVote -> {

            BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
            long freeVotes = myVotes.getFreeCount();
            long paidVotes = myVotes.getPaidCount();
            long maxPaidVotesPerParticipant = contest.getMaxPaidVotesPerParticipant();
            long maxPaidVotesInContest = contest.getMaxPaidVotesInContest();
            // Paid votes still available. Example: a per-participant cap of 10 with 3 paid votes
            // gives 7. If the contest-wide cap is above 0, it replaces this with that cap minus
            // the user's paid votes across the whole contest, for example 20 - 18 = 2.
            long remainingVotes = maxPaidVotesPerParticipant - paidVotes;
            if (maxPaidVotesInContest > 0) {
                remainingVotes = maxPaidVotesInContest - contest.getVoteCountData().getMyVotes().getPaidCount(); // paid votes left in contest
            }
            // Hidden votes suppress the icon, count, percentage and divider, and also the number
            // when the contest orders participants by most votes.
            boolean votesHidden = contest.isVotesHidden();

            BelsatroVoteService.setupVoteIcon(totalVoteIcon, participant);

            // visibility
            if (votesHidden) {
                totalVoteIcon.setVisibility(View.GONE);
            } else {
                totalVoteIcon.setVisibility(View.VISIBLE);
            }

            voteButton.setContestKey(contest.getKey());
            voteButton.setParticipantKey(participant.getKey());
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            voteButton.setVisibility(canVote == null || !canVote ? View.INVISIBLE : View.VISIBLE);

            long voteCount = participant.getVoteCountData().getTotalVoteCount();
            BelsatroUtil.text(voteCountText).formatNumber(voteCount);
            voteCountText.setVisibility(votesHidden ? View.GONE : View.VISIBLE);
            // This participant's vote count as a share of the contest's total vote count, as
            // computed by getPercentage.
            int percentage = BelsatroUtil.text().getPercentage(voteCount, contest.getVoteCountData().getTotalVoteCount());

            votePercentageText.setText(votePercentageText.getContext().getString(R.string.belsatro_percentage_format, percentage));
            votePercentageText.setVisibility(votesHidden ? View.INVISIBLE : View.VISIBLE);
            votePercentageDivider.setVisibility(votesHidden ? View.INVISIBLE : View.VISIBLE);

            String title = participant.getTitle();
            if (title != null) {
                BelsatroUtil.text(titleText).html(title);
            } else {
                titleText.setText(null);
            }
            String numberString = participant.getNumberString();
            if (TextUtils.isEmpty(numberString)) {
                // Example: at index 0 with no number string, "1" is shown.
                numberString = String.valueOf(index + 1);
            }
            // With most-voted ordering, the number shown (for example the index + 1 fallback)
            // reflects rank by votes, so it is hidden along with the counts.
            if (votesHidden && FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contest.getContestConfig().getParticipantOrder())) {
                numberText.setVisibility(View.GONE);
                numberText.setText(null);
            } else {
                numberText.setText(numberString);
                numberText.setVisibility(View.VISIBLE);
            }

            // unvote
            if (contest.isRemoveVoteAllowed() && freeVotes + paidVotes > 0 && contest.isRunning()) {
                unvoteButtonLayout.setVisibility(View.VISIBLE);
                BelsatroUtil.view(unvoteButtonLayout).changeViewElevation(BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.margin_half));
                unvoteButton.setEnabled(true);
            } else {
                unvoteButtonLayout.setVisibility(View.INVISIBLE);
                BelsatroUtil.view(unvoteButtonLayout).changeViewElevation(0);
                unvoteButton.setEnabled(false);
            }

            // paid votes
            if (contest.isPaidVoteAllowed() && contest.isRunning() && !TextUtils.isEmpty(contest.getShopKey())) {
                buyMoreButton.setEnabled(true);
                // The button stays enabled even when dimmed. Full opacity applies when
                // remainingVotes > 0 or the per-participant cap is negative. Example: a cap of 5,
                // 5 paid votes and a contest cap of 0 give remainingVotes 0, so alpha is 0.2.
                BelsatroUtil.view(buyMoreButton).setVisibility(View.VISIBLE).changeViewAlpha((remainingVotes > 0 || maxPaidVotesPerParticipant < 0 ? 1 : 0.2f));
            } else {
                BelsatroUtil.view(buyMoreButton).setVisibility(View.INVISIBLE);
                buyMoreButton.setEnabled(false);
            }

            // For the "ordering" contest type, both the control and the counts layouts are removed
            // from the layout.
            if ("ordering".equals(contest.getContestType())) {
                controlLayout.setVisibility(View.GONE);
                countsLayout.setVisibility(View.GONE);
            }

            // Share is refreshed last for the same participant.
            updateShare(participant);
        });
    }

    /**
     * Hides the share button when the boolean resource turns sharing off. Otherwise it asks the
     * share utility for a share object asynchronously: a null result hides the button, and a
     * non-null one wires its click listener and icon, with a gray default icon when none is given.
     */
    public final void updateShare(BelsatroParticipantData participant) {
        if (shareButton == null) {
            return;
        }
        if (!BelsatroSettings.getContext().getResources().getBoolean(R.bool.belsatro_participant_share_enabled)) {
            d("Participant share disabled");
            // completely disabled share
            shareButton.setVisibility(View.GONE);
            return;
        }
        BelsatroUtil.share().getShare(participant, share -> {
            shareButton.setVisibility(share == null ? View.GONE : View.VISIBLE);
            if (share == null) {
                return;
            }
            shareButton.setOnClickListener(share.getOnBelsatroClickListener());
            if (share.getIcon() == null) {
                shareButton.setImageResource(R.drawable.belsatro_ic_share_gray);
            } else {
                share.getIcon().getImageChooser().to(shareButton);
            }
        });
    }

    /**
     * Needs both objects and a non-empty contest key. purchaseFlow is set before the shop opens so
     * that onResume finds it when the user returns.
     */
    public final void openShop(View view) {
        if (contest == null || participant == null) {
            return;
        }
        String contestKey = contest.getKey();
        if (TextUtils.isEmpty(contestKey)) {
            return;
        }
        purchaseFlow = ShopVoteNotifier.loadParticipant(participant.getKey());
        new OnBelsatroContentClick()
                .setTarget("shop")
                .setKey(contest.getShopKey())
                .setContestKey(contest.getKey())
                .setParticipantKey(participant.getKey())
                .openContent();
    }
}
