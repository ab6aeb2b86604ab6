/*
 * A card view that hosts one participant skin, picking the skin class from a skin type string and
 * whether the contest config has a rating. update hides the skin container, optionally shows a
 * spinner, then onDataReady builds or reuses the skin, hands it the running number and style,
 * pushes the data, sets a margin when the user has voted and reveals the container. updateNoLoad
 * skips the spinner and, when the skin reports the same contest data, only refreshes the existing
 * skin. Style, running number and aspect ratio are held here and forwarded to the current skin,
 * and onMeasure enforces the aspect ratio when it is positive.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.button.OnlyButtonParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.button.OnlyButtonRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.NoButtonParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.poll.PollParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.reaction.ReactionParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.rounded.RoundedParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.rounded.RoundedRatingParticipantSkin;

/**
 * Kisan osallistujan näkymä, joka näyttää osallistujan skinin tyypin mukaan.
 * <p>
 * Päivityksen ajan voidaan näyttää latauspyörä.
 */
public class BelsatroParticipantView extends CardView {

    private static final String TAG = "C-ParticipantView";
    /**
     * This view's own style engine; setStyleUtil hands the same object to the skin, so parent
     * styles added here are seen by the skin too.
     */
    private final StyleUtilEngine styleUtil = BelsatroUtil.style();

    @Nullable
    private AbstractParticipantSkin participantSkin;
    private FrameLayout skinContainer;
    /**
     * Null means the skin container never gets a voted margin.
     */
    private Integer votedPadding;
    private ProgressBar progressBar;
    /**
     * Zero or negative leaves measuring to the card's normal rules.
     */
    private float aspectRatio;
    private String runningNumber;
    private boolean loadingSpinnerEnabled = true;

    /**
     * Type of the current skin, compared in onDataReady to decide whether to rebuild.
     */
    private String skinType;

    public BelsatroParticipantView(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroParticipantView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroParticipantView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A null type falls through to a DefaultParticipantSkin; an unknown non-null type returns a
     * DefaultParticipantSkin straight from the default branch, before the parent view is set on
     * it.
     */
    private AbstractParticipantSkin createParticipantSkin(@Nullable String skinType, boolean isRating) {
        AbstractParticipantSkin abstractParticipantSkin = null;
        if (skinType != null) {
            switch (skinType) {
                // The rating flag picks the rating variant for only_button, default, rounded,
                // mini_vote and result; no_button, poll, poll_text and reaction_style use one
                // class either way. Example: "rounded" with a rating gives
                // RoundedRatingParticipantSkin.
                case "only_button":
                    if (isRating) {
                        abstractParticipantSkin = new OnlyButtonRatingParticipantSkin();
                    } else {
                        abstractParticipantSkin = new OnlyButtonParticipantSkin();
                    }
                    break;
                case "default":
                    if (isRating) {
                        abstractParticipantSkin = new DefaultRatingParticipantSkin();
                    } else {
                        abstractParticipantSkin = new DefaultParticipantSkin();
                    }
                    break;
                case "rounded":
                    if (isRating) {
                        abstractParticipantSkin = new RoundedRatingParticipantSkin();
                    } else {
                        abstractParticipantSkin = new RoundedParticipantSkin();
                    }
                    break;
                case "mini_vote":
                    if (isRating) {
                        abstractParticipantSkin = new MiniVoteRatingParticipantSkin();
                    } else {
                        abstractParticipantSkin = new MiniVoteParticipantSkin();
                    }
                    break;
                case "no_button":
                    abstractParticipantSkin = new NoButtonParticipantSkin();
                    break;
                case "result":
                    if (isRating) {
                        abstractParticipantSkin = new ResultRatingParticipantSkin();
                    } else {
                        abstractParticipantSkin = new ResultParticipantSkin();
                    }
                    break;
                case "poll":
                case "poll_text":
                    abstractParticipantSkin = new PollParticipantSkin();
                    break;
                case "reaction_style":
                    abstractParticipantSkin = new ReactionParticipantSkin();
                    break;
                default:
                    return new DefaultParticipantSkin();
            }
        }
        // Reached only when skinType is null.
        if (abstractParticipantSkin == null) {
            abstractParticipantSkin = new DefaultParticipantSkin();
        }
        abstractParticipantSkin.setParticipantParentView(this);
        return abstractParticipantSkin;
    }

    private void init() {
        // The layout is inflated into this card first, so the spinner and container lookups below
        // can find their views.
        LayoutInflater.from(getContext()).inflate(R.layout.participant_view, this, true);
        // Lets child views draw outside this card's bounds.
        setClipChildren(false);
        progressBar = findViewById(R.id.participant_view_loading_spinner);
        skinContainer = findViewById(R.id.participant_view_skin_container);
        // Transparent with no elevation until a parent style is added and updateStyle sets an
        // elevation.
        setCardBackgroundColor(Color.TRANSPARENT);
        setCardElevation(0);
    }

    /**
     * True when either the free or the paid count of my votes differs between the two
     * participants; false if either is null.
     */
    private boolean isMyVotesChanged(final BelsatroParticipantData participant, final BelsatroParticipantData participantData) {
        if (participant == null || participantData == null) {
            return false;
        }
        if (participant.getVoteCountData().getMyVotes().getFreeCount() != participantData.getVoteCountData().getMyVotes().getFreeCount()) {
            return true;
        }
        return participant.getVoteCountData().getMyVotes().getPaidCount() != participantData.getVoteCountData().getMyVotes().getPaidCount();
    }

    /**
     * Returns false when no skin exists yet; otherwise the answer is the skin's, which compares
     * only contest data.
     */
    private boolean isSameData(BelsatroContestData contestData, BelsatroParticipantData participantData, String skinType) {
        if (contestData == null || participantData == null || participantSkin == null) {
            return false;
        }
        return participantSkin.isSameData(contestData, participantData);
    }

    private void onDataReady(BelsatroContestData contestData, BelsatroParticipantData participantData, String skinType) {
        // A skin is built only when none exists or the type changed. Otherwise the existing skin
        // and its views are reused. The old skin is detached and its views removed before the new
        // skin attaches.
        if (participantSkin == null || !TextUtils.equals(skinType, this.skinType)) {
            if (participantSkin != null) {
                participantSkin.detach(skinContainer);
            }
            skinContainer.removeAllViews();
            // contestData and its config must be non-null here; a non-null rating config selects
            // the rating skin variant.
            participantSkin = createParticipantSkin(skinType, contestData.getContestConfig().getRating() != null);
            participantSkin.attach(skinContainer);
        }
        // Stored after any rebuild so the next call compares against the type now shown.
        this.skinType = skinType;
        participantSkin.setRunningNumber(runningNumber);
        participantSkin.setStyleUtil(styleUtil);
        participantSkin.update(participantData, contestData);
        // Padding follows the data update so it uses the participant's current vote state.
        updatePadding(participantData);

        // Reveals the container that update hid; the spinner is hidden even if it was never shown.
        skinContainer.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    private void updatePadding(@NonNull BelsatroParticipantData participant) {
        // Example: votedPadding 8 and a vote by the user give a margin of 8; after the vote is
        // removed the margin goes back to 0, which also resets a reused view.
        if (votedPadding != null && participant.getVoteCountData().getMyVotes().hasVoted()) {
            BelsatroUtil.view(skinContainer).setMargin(votedPadding);
        } else {
            BelsatroUtil.view(skinContainer).setMargin(0);
        }
    }

    private void updateStyle() {
        setCardElevation(styleUtil.getElevation(0));
    }

    public void addParentStyle(@NonNull String contestKey, @Nullable BelsatroStyle contestStyle) {
        styleUtil.addParentStyle(contestKey, contestStyle);
        updateStyle();
    }

    public void clearParentStyles() {
        // Elevation is not recomputed here; it changes only when addParentStyle runs again.
        styleUtil.clearParentStyles();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is first measured normally; with a positive ratio it is measured again with the
        // exact width and height that measureAspect returns.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            return;
        }
        int[] size = BelsatroVideoView.measureAspect(this, widthMeasureSpec, aspectRatio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setLoadingSpinnerEnabled(boolean enabled) {
        loadingSpinnerEnabled = enabled;
        if (!loadingSpinnerEnabled && progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    public void setParticipantIndex(int index) {
        // Call only after update or updateNoLoad has created a skin; before that participantSkin
        // is null.
        participantSkin.setIndex(index);
    }

    @Override
    public void setRadius(float radius) {
        super.setRadius(radius);
    }

    public void setRunningNumber(String number) {
        this.runningNumber = number;
        // The number is also stored so a skin created later gets it in onDataReady.
        if (participantSkin != null) {
            participantSkin.setRunningNumber(number);
        }
    }

    public void setStyle(@Nullable BelsatroStyle style) {
        styleUtil.setStyle(style);
        if (participantSkin != null) {
            participantSkin.setStyleUtil(styleUtil);
        }
    }

    public void setVotedPadding(Integer padding) {
        // Applied at the next update, not immediately.
        votedPadding = padding;
    }

    public void update(final BelsatroContestData contestData, final BelsatroParticipantData participantData, final String schemeType) {
        // INVISIBLE keeps the container's space in the layout while it reloads.
        skinContainer.setVisibility(INVISIBLE);
        if (loadingSpinnerEnabled) {
            progressBar.setVisibility(VISIBLE);
        }
        onDataReady(contestData, participantData, schemeType);
    }

    public void updateNoLoad(final BelsatroContestData contestData, final BelsatroParticipantData participantData, final String skinType) {
        // A missing skin or differing contest data goes through the full build-or-reuse path
        // without the spinner; otherwise only the existing skin and the padding are refreshed.
        if (participantSkin == null || !isSameData(contestData, participantData, skinType)) {
            onDataReady(contestData, participantData, skinType);
        } else {
            participantSkin.update(participantData, contestData);
            updatePadding(participantData);
        }
    }
}
