/*
 * Holds the participants loaded through a ContestDataLoader and shows the one at currentIndex in a
 * single reused BelsatroParticipantView. Taps pass through to the card. A drag is taken over once
 * it goes sideways past touch slop. The card then follows the finger with a tilt and, on release,
 * either springs back or flies out. A fly-out to the right votes if the contest is running. After
 * the animation the index advances and showCurrent wraps it.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a contest's participants one at a time. Swiping the card right votes for the participant,
 * swiping it left skips it; either way the next participant comes up, and after the last one the
 * first comes again.
 */
public class SwipeVoteView extends FrameLayout {

    /**
     * A swipe counts once the card has moved this share of the view width.
     */
    private static final float SWIPE_THRESHOLD = 0.3f;
    /**
     * Milliseconds, used by both the spring-back and the fly-out animations.
     */
    private static final long ANIMATION_DURATION = 200L;

    private final BelsatroParticipantView participantView;
    private final List<BelsatroParticipantData> participants = new ArrayList<>();
    /**
     * Sideways travel in pixels beyond which the interception treats the gesture as a drag rather
     * than a tap.
     */
    private final int touchSlop;

    private String contestKey;
    private BelsatroContestData contestData;
    private ContestDataLoader contestDataLoader;
    /**
     * Can run past the end of the list; it is only wrapped when showCurrent runs.
     */
    private int currentIndex;

    private float downX;
    private boolean dragging;

    public SwipeVoteView(@NonNull Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        participantView = new BelsatroParticipantView(context);
        addView(participantView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void updateContent(String contestKey) {
        // A new loader is built only on the first call or when the key changes. The same key just
        // reloads the existing loader and keeps the current position.
        if (contestDataLoader == null || !TextUtils.equals(this.contestKey, contestKey)) {
            this.contestKey = contestKey;
            currentIndex = 0;
            if (contestDataLoader != null) {
                // The old loader's vote listener is disconnected and its data listener cleared
                // before the loader is replaced.
                contestDataLoader.disconnectVoteListener().setOnDataListener(null);
            }
            contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .setOnDataListener(this::onContestDataLoaded);
        }
        contestDataLoader.load();
    }

    private void onContestDataLoaded(BelsatroContestData contestData, List<BelsatroParticipantData> participantList) {
        this.contestData = contestData;
        participants.clear();
        // A null list is treated as empty, which hides the card.
        if (participantList != null) {
            participants.addAll(participantList);
        }
        showCurrent();
    }

    private void showCurrent() {
        // Resets the drag tilt and the fly-out offset and fade. Without this, the next participant
        // would appear invisible and off-screen.
        participantView.setTranslationX(0f);
        participantView.setRotation(0f);
        participantView.setAlpha(1f);
        if (contestData == null || participants.isEmpty()) {
            participantView.setVisibility(INVISIBLE);
            return;
        }
        // With 3 participants, swiping the last one moves the index to 3, which wraps to 0. The
        // modulo also pulls the index back into range after a reload returns a shorter list.
        currentIndex = currentIndex % participants.size();
        participantView.setVisibility(VISIBLE);
        participantView.update(contestData, participants.get(currentIndex), "no_button");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Taps still reach the participant card; only a sideways drag is taken over.
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Keeps ancestors, such as a pager, from taking the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Once dragging is true, the remaining moves go to onTouchEvent. The downX recorded here
        // is what onTouchEvent measures from.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no participants the view does not take touches, so there is nothing to drag.
        if (participants.isEmpty()) {
            return false;
        }
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                participantView.setTranslationX(dx);
                // The tilt grows with the drag: half the width gives 7.5 degrees and a full width
                // gives 15.
                participantView.setRotation(dx / getWidth() * 15f);
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // With a view 1000 px wide, a release more than 300 px from downX counts as a
                // swipe. The sign of dx chooses vote or skip.
                if (Math.abs(dx) > getWidth() * SWIPE_THRESHOLD) {
                    onSwiped(dx > 0);
                } else {
                    participantView.animate().translationX(0f).rotation(0f).setDuration(ANIMATION_DURATION).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                participantView.animate().translationX(0f).rotation(0f).setDuration(ANIMATION_DURATION).start();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void onSwiped(boolean vote) {
        BelsatroParticipantData participant = participants.get(currentIndex);
        // A right swipe outside a running contest still moves on, but without a vote.
        if (vote && contestData.isRunning()) {
            BelsatroVoteService.getInstance().setVote(contestData.getKey(), participant.getKey(), null, null);
        }
        // The card flies one view width out on the swiped side while fading to alpha 0. The end
        // action then moves to the next participant.
        float target = vote ? getWidth() : -getWidth();
        participantView.animate().translationX(target).alpha(0f).setDuration(ANIMATION_DURATION)
                .withEndAction(() -> {
                    currentIndex++;
                    showCurrent();
                }).start();
    }
}
