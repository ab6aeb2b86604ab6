package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinRatingBar;

/**
 * Controls of a rating contest's participant screen: the bottom overlay shows the participant
 * and a rating bar. There is no top or scroll part.
 */
public final class BelsatroParticipantRatingControls implements BelsatroParticipantControls {

    public RatingFragment ratingView;

    @Override
    public final Fragment attachTop() {
        return null;
    }

    @Override
    public final Fragment attachBottom() {
        ratingView = new RatingFragment();
        return ratingView;
    }

    @Override
    public final Fragment attachScroll() {
        return null;
    }

    @Override
    public final void updateControls(@NonNull BelsatroContestData contest, @NonNull BelsatroParticipantData participant, int index) {
        if (ratingView != null) {
            ratingView.contest = contest;
            ratingView.participant = participant;
            ratingView.updateSheetLayout();
        }
    }

    /**
     * Participant title and the rating bar, bound like the rating bar of the rating skins.
     */
    public static class RatingFragment extends Fragment {

        public BelsatroContestData contest;
        public BelsatroParticipantData participant;

        private TextView titleText;
        private ParticipantSkinRatingBar ratingComponent;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            titleText = new TextView(inflater.getContext());
            BelsatroRatingBar ratingBar = new BelsatroRatingBar(inflater.getContext());
            ratingComponent = new ParticipantSkinRatingBar(ratingBar);
            layout.addView(titleText);
            layout.addView(ratingBar);
            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateSheetLayout();
        }

        /**
         * Shows the current participant and its rating. Runs again whenever the participant changes
         * or the sheet settles, so the bar never shows a rating from before.
         */
        public void updateSheetLayout() {
            if (getView() == null || contest == null || participant == null) {
                return;
            }
            String number = participant.getNumberString();
            titleText.setText(CTextUtils.isEmpty(number) || CTextUtils.isWhitespaceString(number) ? participant.getTitle() : number + ": " + participant.getTitle());
            ratingComponent.onUpdate(participant, contest);
        }
    }
}
