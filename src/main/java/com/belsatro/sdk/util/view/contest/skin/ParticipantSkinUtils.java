/*
 * Static helpers used by participant skins to decide which vote buttons to show, to cast or
 * withdraw a vote, and to build the vote listener each skin registers. Voting is treated as
 * disabled whenever either data object is missing or the contest is not running. The buy button
 * additionally needs a shop key, and the normal button defers to the vote service's free-vote
 * check.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;

import io.realm.Realm;

public final class ParticipantSkinUtils {

    private ParticipantSkinUtils() {
    }

    public static boolean canShowBuyVotesButton(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        return !voteButtonShouldBeDisabled(contestData, participantData) && hasShop(contestData);
    }

    public static boolean canShowNormalVoteButton(Realm realm, BelsatroContestData contestData, BelsatroParticipantData participantData) {
        if (contestData == null || participantData == null) {
            return false;
        }
        if (voteButtonShouldBeDisabled(contestData, participantData)) {
            return false;
        }
        return BelsatroVoteService.canGiveFreeVote(contestData, participantData, realm);
    }

    public static VoteListener createVoteListener(AbstractParticipantSkin skin) {
        // Events without a participant are dropped; updateContest then decides by key whether the
        // participant is replaced.
        return (contestData, participantData, count) -> {
            if (participantData == null) {
                return;
            }
            skin.updateContest(participantData, contestData);
        };
    }

    public static boolean hasShop(BelsatroContestData contestData) {
        return contestData != null && !TextUtils.isEmpty(contestData.getShopKey());
    }

    public static void performVote(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        if (contestData == null || participantData == null) {
            return;
        }
        String contestKey = contestData.getKey();
        String participantKey = participantData.getKey();
        BelsatroContestConfig contestConfig = contestData.getContestConfig();
        // With removal allowed, reaching either free limit turns the tap into a withdrawal.
        // Example: a participant limit of 1 and 1 vote already given on that participant calls
        // setUnVote; 0 votes calls setVote.
        if (contestConfig.isVoteRemovalAllowed() && (contestData.getVoteCountData().getMyVotes().getTotalCount() >= contestConfig.getFree().getMaxContest() || participantData.getVoteCountData().getMyVotes().getTotalCount() >= contestConfig.getFree().getMaxParticipant())) {
            BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey, null, null);
        } else {
            BelsatroVoteService.getInstance().setVote(contestKey, participantKey, null, null);
        }
    }

    public static boolean voteButtonShouldBeDisabled(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        if (contestData == null || participantData == null) {
            return true;
        }
        // With both values present, only a running contest enables voting.
        return !contestData.isRunning();
    }
}
