package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of stars, one per rating step of the contest rating config. A tap on a star rates with
 * that star's number while rating is enabled; otherwise the tap goes to the bar's own click
 * listener.
 */
public class BelsatroRatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    private final List<ImageView> stars = new ArrayList<>();

    private float rating;
    private boolean ratingEnabled = true;
    private boolean darkMode;
    private int filledColor;
    private int hollowColor;

    @Nullable
    private OnRatingChangeListener onRatingChangeListener;

    public BelsatroRatingBar(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroRatingBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroRatingBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        filledColor = ContextCompat.getColor(getContext(), R.color.belsatro_gold);
        hollowColor = ContextCompat.getColor(getContext(), R.color.belsatro_rating_hollow_color_dark);
    }

    /**
     * One star per rating step; the shown rating is the user's own votes converted into rating
     * units, as in the rating text. Without a rating config the bar has no stars.
     */
    public void setupRating(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        int starCount = ratingConfig != null ? ratingConfig.getMaxRating() : 0;

        while (stars.size() > starCount) {
            removeView(stars.remove(stars.size() - 1));
        }
        while (stars.size() < starCount) {
            final int starNumber = stars.size() + 1;
            ImageView star = new ImageView(getContext());
            star.setOnClickListener(v -> onStarClick(starNumber));
            star.setClickable(ratingEnabled);
            stars.add(star);
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        rating = 0f;
        if (ratingConfig != null && ratingConfig.getMaxPerParticipant() > 0) {
            int myVotes = participantData.getVoteCountData().getMyVotes().getTotalCount();
            rating = (float) myVotes / ratingConfig.getMaxPerParticipant() * ratingConfig.getMaxRating();
        }
        updateStars();
    }

    private void onStarClick(int starNumber) {
        if (!ratingEnabled) {
            return;
        }
        rating = starNumber;
        updateStars();
        if (onRatingChangeListener != null) {
            onRatingChangeListener.onRatingChange(rating);
        }
    }

    private void updateStars() {
        int hollow = darkMode ? ContextCompat.getColor(getContext(), R.color.belsatro_light_gray) : hollowColor;
        for (int i = 0; i < stars.size(); i++) {
            ImageView star = stars.get(i);
            // A star is filled once the rating reaches at least half of it.
            boolean filled = rating >= i + 0.5f;
            star.setImageResource(filled ? R.drawable.belsatro_ic_star_filled : R.drawable.belsatro_ic_star_hollow);
            star.setColorFilter(filled ? filledColor : hollow);
        }
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        updateStars();
    }

    public void setHollowColor(int hollowColor) {
        this.hollowColor = hollowColor;
        updateStars();
    }

    public void setOnRatingChangeListener(@Nullable OnRatingChangeListener onRatingChangeListener) {
        this.onRatingChangeListener = onRatingChangeListener;
    }

    /**
     * While disabled the stars take no taps, so a tap reaches the bar's click listener.
     */
    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
        for (ImageView star : stars) {
            star.setClickable(ratingEnabled);
        }
    }
}
