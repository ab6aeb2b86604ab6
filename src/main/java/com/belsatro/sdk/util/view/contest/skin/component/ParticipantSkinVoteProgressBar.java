/*
 * Drives a progress bar showing a participant's total votes relative to the highest total in the
 * contest. onUpdate hides the bar for rating contests or hidden votes. Otherwise it loads the
 * contest's participant list through the SDK and takes the largest total, and updateProgress
 * animates the bar to the participant's share. The cached top total is cleared when the contest
 * key changes.
 */
package com.belsatro.sdk.util.view.contest.skin.component;


import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.BelsatroProgressBar;

public class ParticipantSkinVoteProgressBar implements SkinComponent {

    private static final String TAG = "C-ProgressBarSkin";
    /**
     * Max and progress are both scaled by 100 so the animation moves in steps finer than one vote;
     * e.g. 7 of 20 votes becomes progress 700 of max 2000.
     */
    private static final int FACTOR = 100;

    private final BelsatroProgressBar resultProgressBar;

    private String contestKey;

    /**
     * Highest total vote count known for contestKey; null means not yet known.
     */
    private Long topVotesInContest;

    /**
     * Incremented on every update so results of earlier participant fetches are ignored.
     */
    private int updateGeneration;

    public ParticipantSkinVoteProgressBar(BelsatroProgressBar resultProgressBar) {
        this.resultProgressBar = resultProgressBar;
    }

    /**
     * Starts from the participant's own total, so the result is never below it, then raises it to
     * any larger total among the loaded participants. Null entries and a null list are skipped,
     * and the result arrives through the listener once the data is loaded.
     */
    private void getTopVoteCount(BelsatroParticipantData participantData, BelsatroContestData contestData, BelsatroResultListener<Long> listener) {
        BelsatroSDK.getContestParticipants(contestData.getKey(), null)
                .onData(participants -> {
                    long top = participantData.getVoteCountData().getTotalVoteCount();
                    if (participants != null) {
                        for (int i = 0; i < participants.size(); i++) {
                            BelsatroParticipantData sourceParticipant = participants.get(i);
                            if (sourceParticipant == null) {
                                continue;
                            }
                            long sourceVotes = sourceParticipant.getVoteCountData().getTotalVoteCount();
                            if (sourceVotes > top) {
                                top = sourceVotes;
                            }
                        }
                    }
                    listener.onResult(top);
                }).load();
    }

    private void updateProgress(BelsatroParticipantData participantData, BelsatroContestData data) {
        if (topVotesInContest == null) {
            // fall back to the contest's total vote count
            topVotesInContest = data.getVoteCountData().getTotalVoteCount();
        }
        resultProgressBar.setMax(topVotesInContest.intValue() * FACTOR);
        // The animation starts from the bar's current progress, so repeated updates move on from
        // the last shown value rather than from zero.
        int from = resultProgressBar.getProgress();
        // The cast applies to the long total before the multiplication, e.g. 7 votes gives 700.
        int to = (int) participantData.getVoteCountData().getTotalVoteCount() * FACTOR;

        QLog.d(TAG, "from[%s] to[%s]", from, to);

        // A negative current progress skips the animation and jumps straight to the target.
        if (from >= 0) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(resultProgressBar, "progress", from, to);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.setDuration(300);
            objectAnimator.start();
        } else {
            resultProgressBar.setProgress(to);
        }
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData data) {
        String key = data.getKey();
        // A null contest key keeps the cached top total; a different non-null key discards it
        // because it belongs to another contest.
        if (key != null && !TextUtils.equals(key, contestKey)) {
            topVotesInContest = null;
        }
        contestKey = key;

        boolean isRating = data.getContestConfig().getRating() != null;
        // Rating contests and hidden votes both hide the bar and skip the fetch.
        boolean hide = isRating || data.isVotesHidden();
        // Taken for every call, hidden or not, so a hidden update also invalidates a fetch started
        // earlier.
        final int generation = ++updateGeneration;

        if (!hide) {
            // fetch contest participants and get max votes
            getTopVoteCount(participantData, data, topVotesCount -> {
                // Example: calls take generations 4 and then 5; if the fetch of 4 returns after 5
                // ran, 4 != 5 and its stale top total is dropped.
                if (generation != updateGeneration) {
                    return;
                }
                topVotesInContest = topVotesCount;
                updateProgress(participantData, data);
            });
        }
        // Visibility is set at once, before the asynchronous fetch returns, so the bar keeps its
        // previous progress until the callback runs.
        resultProgressBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUpdateStyle(StyleUtilEngine engine) {
        SkinComponent.super.onUpdateStyle(engine);
    }
}
