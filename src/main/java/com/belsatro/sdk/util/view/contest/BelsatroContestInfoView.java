/*
 * Renders a contest's voting rules and its headline counters. updateContent clears the
 * voting-features container and re-adds one row for each rule that applies (free-vote limits,
 * unvoting, paid-vote limits), then sets the result-visibility text and the counters. Rows come
 * from setupContestInfoView, which inflates vote_feature_row once per field and reuses it on later
 * calls through the InfoViewHolder kept in the row's tag. Each counter TextView sits in a
 * ViewSwitcher, and the switcher is advanced to it only when the vote count data is fresh or votes
 * are hidden.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.TimeUnit;

public class BelsatroContestInfoView extends LinearLayout {

	private ViewGroup contestHeaderInfoLayout;
	private TextView headerImageCount;
	private TextView headerParticipantCount;
	private TextView headerVoteCount;
	/**
	 * Each switcher fades over to its count TextView. showNext is called only while the current
	 * child is not the count, so repeated updates never flip it back.
	 */
	private ViewSwitcher imageCountSwitcher;
	private ViewSwitcher participantCountSwitcher;
	private ViewSwitcher voteCountSwitcher;

	private View infoDivider;
	/**
	 * The row fields keep their inflated rows across updateContent calls, so each row is inflated
	 * at most once and is then detached by removeAllViews and added again.
	 */
	private View infoFreeVotes;
	private View infoFreeVotesPerParticipant;
	private View infoIsRemoveAllowed;
	private View infoStarVotes;
	private View infoStarVotesPerParticipant;

	public BelsatroContestInfoView(Context context) {
		super(context);
		init(context);
	}

	public BelsatroContestInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BelsatroContestInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Sets vertical orientation, then inflates contest_info_footer into this layout; every
	 * findViewById here depends on that layout's ids.
	 */
	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		inflate(context, R.layout.contest_info_footer, this);

		this.contestHeaderInfoLayout = findViewById(R.id.contest_header_info_layout);
		this.infoDivider = findViewById(R.id.contest_header_info_divider);

		this.imageCountSwitcher = findViewById(R.id.contest_header_image_count_switcher);
		this.imageCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
		this.imageCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

		this.participantCountSwitcher = findViewById(R.id.contest_header_participant_count_switcher);
		this.participantCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
		this.participantCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

		this.voteCountSwitcher = findViewById(R.id.contest_header_vote_count_switcher);
		this.voteCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
		this.voteCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

		ProgressBar imageCountSpinner = findViewById(R.id.contest_header_image_count_spinner);
		ProgressBar participantCountSpinner = findViewById(R.id.contest_header_participant_count_spinner);
		ProgressBar voteCountSpinner = findViewById(R.id.contest_header_vote_count_spinner);
		BelsatroUtil.color().setupSpinnerColorResource(imageCountSpinner, R.color.belsatro_primary);
		BelsatroUtil.color().setupSpinnerColorResource(participantCountSpinner, R.color.belsatro_primary);
		BelsatroUtil.color().setupSpinnerColorResource(voteCountSpinner, R.color.belsatro_primary);

		this.headerImageCount = findViewById(R.id.contest_header_image_count);
		this.headerParticipantCount = findViewById(R.id.contest_header_participant_count);
		this.headerVoteCount = findViewById(R.id.contest_header_vote_count);
	}

	/**
	 * If view is null, inflates a new row, using the parent's context or the settings context when
	 * parent is null, and stores a new holder in its tag. Otherwise it reads the holder from the
	 * tag, so a reused view must have come from this method. colorResource is a resolved color
	 * int, not a resource id, because it goes straight into ColorStateList.valueOf.
	 */
	private View setupContestInfoView(ViewGroup parent, View view, @DrawableRes int iconRes, int colorResource, String iconCount, String titleText) {
		InfoViewHolder viewHolder = null;
		if (view == null) {
			final Context context = parent != null? parent.getContext() : BelsatroSettings.getContext();
			final int layout = R.layout.vote_feature_row;
			// Inflating against the parent with attachToRoot false gives the row the parent's
			// LayoutParams type, which the holder constructor casts to LinearLayout.LayoutParams.
			view = LayoutInflater.from(context).inflate(layout, parent, false);
			viewHolder = new InfoViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (InfoViewHolder) view.getTag();
		}
		// Row styling: a white circle tinted with the given color, a white-tinted icon and black
		// count text.
		InfoViewHolder.getBackgroundCircle(viewHolder).setImageResource(R.drawable.circle_white_solid);
		ImageViewCompat.setImageTintList(InfoViewHolder.getBackgroundCircle(viewHolder), ColorStateList.valueOf(colorResource));
		InfoViewHolder.getIcon(viewHolder).setImageResource(iconRes);
		ImageViewCompat.setImageTintList(InfoViewHolder.getIcon(viewHolder), ColorStateList.valueOf(Color.WHITE));
		InfoViewHolder.getIconCount(viewHolder).setText(iconCount);
		InfoViewHolder.getIconCount(viewHolder).setTextColor(Color.BLACK);
		InfoViewHolder.getTitleText(viewHolder).setText(titleText);
		return view;
	}

	/**
	 * contestData, its contest config, its vote count data and its vote visibility string are all
	 * dereferenced without checks, so none may be null.
	 */
	public void updateContent(BelsatroContestData contestData) {
		final Context context = getContext();
		ViewGroup layout = findViewById(R.id.contest_info_voting_features_layout);
		// Clearing first detaches the cached rows, so adding them again does not fail because they
		// still have a parent, and no row shows twice.
		layout.removeAllViews();

		// Sign convention for limits: a positive value shows that number, a negative value means
		// unlimited, and zero adds no row. For example, a contest limit of 10 with a
		// per-participant limit of -1 gives a single row showing 10. Both at -1 gives a single
		// infinity row titled votes.
		int maxFreeVotesInContest = contestData.getMaxFreeVotesInContest();
		if (maxFreeVotesInContest > 0) {
			final int icon = R.drawable.belsatro_ic_star_filled;
			final int colorResource = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
			final String iconCount = String.valueOf(maxFreeVotesInContest);
			final String title = BelsatroSettings.getString(R.string.belsatro_free_votes);
			this.infoFreeVotes = setupContestInfoView(layout, this.infoFreeVotes, icon, colorResource, iconCount, title);
			layout.addView(this.infoFreeVotes);

		}
		int maxFreeVotesPerParticipant = contestData.getMaxFreeVotesPerParticipant();
		if (maxFreeVotesPerParticipant > 0) {
			final int icon = R.drawable.belsatro_ic_star_filled;
			final int colorResource = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
			final String iconCount = String.valueOf(maxFreeVotesPerParticipant);
			final String title = BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant);
			this.infoFreeVotesPerParticipant = setupContestInfoView(layout, this.infoFreeVotesPerParticipant, icon, colorResource, iconCount, title);
			layout.addView(this.infoFreeVotesPerParticipant);
		}
		// Reuses the infoFreeVotes row, because the positive contest-limit branch cannot have run
		// when this condition holds.
		if (maxFreeVotesInContest < 0 && maxFreeVotesPerParticipant < 0) {
			final int icon = R.drawable.belsatro_ic_star_filled;
			final int colorResource = ContextCompat.getColor(context, R.color.belsatro_primary_dark);
			final String iconCount = BelsatroSettings.getString(R.string.belsatro_infinity_symbol);
			final String title = BelsatroSettings.getString(R.string.belsatro_votes);
			this.infoFreeVotes = setupContestInfoView(layout, this.infoFreeVotes, icon, colorResource, iconCount, title);
			layout.addView(this.infoFreeVotes);
		}

		if (contestData.isRemoveVoteAllowed()) {
			final int icon = R.drawable.belsatro_ic_star_filled;
			final int colorResource = ContextCompat.getColor(context, R.color.belsatro_red_dark);
			final String iconCount = BelsatroSettings.getString(R.string.belsatro_yes);
			final String title = BelsatroSettings.getString(R.string.belsatro_unvote);
			this.infoIsRemoveAllowed = setupContestInfoView(layout, this.infoIsRemoveAllowed, icon, colorResource, iconCount, title);
			layout.addView(this.infoIsRemoveAllowed);
		}


		// The premium section's visibility follows the paid-vote flag. Its layout is rebuilt only
		// when paid votes are allowed, so otherwise its earlier rows stay inside the hidden
		// section.
		findViewById(R.id.contest_info_premium_votes).setVisibility(contestData.isPaidVoteAllowed()? View.VISIBLE : View.GONE);
		if (contestData.isPaidVoteAllowed()) {
			layout = findViewById(R.id.contest_info_premium_votes_layout);
			layout.removeAllViews();

			int maxPaidVotesInContest = contestData.getMaxPaidVotesInContest();
			int maxPaidVotesPerParticipant = contestData.getMaxPaidVotesPerParticipant();
			// Contest-wide paid limit: a positive value shows the number, a negative value shows
			// infinity under the per-participant title, and zero adds nothing. The per-participant
			// paid limit has no unlimited variant.
			if (maxPaidVotesInContest > 0) {
				final int icon = R.drawable.belsatro_ic_star_filled;
				final int colorResource = ContextCompat.getColor(context, R.color.belsatro_gold);
				final String iconCount = String.valueOf(maxPaidVotesInContest);
				final String title = BelsatroSettings.getString(R.string.belsatro_premium_votes);
				this.infoStarVotes = setupContestInfoView(layout, this.infoStarVotes, icon, colorResource, iconCount, title);
				layout.addView(this.infoStarVotes);
			} else if (maxPaidVotesInContest < 0) {
				final int icon = R.drawable.belsatro_ic_star_filled;
				final int colorResource = ContextCompat.getColor(context, R.color.belsatro_gold);
				final String iconCount = BelsatroSettings.getString(R.string.belsatro_infinity_symbol);
				final String title = BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant);
				this.infoStarVotes = setupContestInfoView(layout, this.infoStarVotes, icon, colorResource, iconCount, title);
				layout.addView(this.infoStarVotes);

			}
			if (maxPaidVotesPerParticipant > 0) {
				final int icon = R.drawable.belsatro_ic_star_filled;
				final int colorResource = ContextCompat.getColor(context, R.color.belsatro_gold);
				final String iconCount = String.valueOf(maxPaidVotesPerParticipant);
				final String title = BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant);
				this.infoStarVotesPerParticipant = setupContestInfoView(layout, this.infoStarVotesPerParticipant, icon, colorResource, iconCount, title);
				layout.addView(this.infoStarVotesPerParticipant);
			}
		}

		final TextView resultVisibilityText = findViewById(R.id.contest_info_result_visibility_text);
		String voteVisibility = contestData.getContestConfig().getVoteVisibility();
		// Unknown values fall through to the always text. The string must not be null, because a
		// switch on a null String throws NullPointerException.
		switch (voteVisibility) {
			case "hidden_until_end":
				resultVisibilityText.setText(R.string.belsatro_visible_after_end);
				break;
			case "after_vote":
				resultVisibilityText.setText(R.string.belsatro_visible_after_vote);
				break;
			case "never":
				resultVisibilityText.setText(R.string.belsatro_contest_voting_results_visible_tba);
				break;
			case "always":
			default:
				resultVisibilityText.setText(R.string.belsatro_always);
				break;
		}

		final VoteCountData voteCountData = contestData.getVoteCountData();
		// Counts are shown only when the vote count data was updated within the last two hours
		boolean isDataUpToDate = false;
		// Fresh means shouldUpdate reports no update due within a two-hour window. A null update
		// time counts as stale, which leaves the switchers where they are.
		if (voteCountData.getInternalUpdateTime() != null && !BelsatroUtil.time().shouldUpdate(voteCountData.getInternalUpdateTime(), TimeUnit.HOURS.toMillis(2))) {
			isDataUpToDate = true;
		} else {
			isDataUpToDate = false;
		}

		// The image-count header is filled from the participant count.
		this.headerImageCount.setText(BelsatroUtil.text().formatNumber(contestData.getParticipantCount()));
		if (this.imageCountSwitcher.getCurrentView() != this.headerImageCount && isDataUpToDate) {
			this.imageCountSwitcher.showNext();
		}

		// With votes hidden, both switchers are flipped to the placeholder text whatever the
		// freshness, and the header info layout and divider are hidden. headerParticipantCount is
		// set only in this branch.
		if (contestData.isVotesHidden()) {
			this.headerParticipantCount.setText(R.string.vote_count_hidden);
			this.headerVoteCount.setText(R.string.vote_count_hidden);

			if (this.participantCountSwitcher.getCurrentView() != this.headerParticipantCount) {
				this.participantCountSwitcher.showNext();
			}
			if (this.voteCountSwitcher.getCurrentView() != this.headerVoteCount) {
				this.voteCountSwitcher.showNext();
			}
			this.contestHeaderInfoLayout.setVisibility(View.GONE);
			this.infoDivider.setVisibility(View.GONE);
		} else {
			// Only the vote count is set here, so headerParticipantCount keeps its earlier text.
			this.headerVoteCount.setText(BelsatroUtil.text().formatNumber(voteCountData.getTotalVoteCount()));
			this.contestHeaderInfoLayout.setVisibility(View.VISIBLE);
			this.infoDivider.setVisibility(View.VISIBLE);
		}

		// With visible votes, these flips need fresh data. After the hidden branch the switchers
		// already show the counts, so these checks do nothing.
		if (this.participantCountSwitcher.getCurrentView() != this.headerParticipantCount && isDataUpToDate) {
			this.participantCountSwitcher.showNext();
		}
		if (this.voteCountSwitcher.getCurrentView() != this.headerVoteCount && isDataUpToDate) {
			this.voteCountSwitcher.showNext();
		}
		boolean isRatingContest = contestData.getContestConfig().getRating() != null;
		// INVISIBLE keeps the vote counter's space, so neighbouring views do not shift for rating
		// contests.
		this.voteCountSwitcher.setVisibility(isRatingContest ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Cached in a row's tag by setupContestInfoView. The constructor also gives the row a weight
	 * of 1, so rows share the parent's space equally along its orientation.
	 */
	public static class InfoViewHolder {
		private final ImageView backgroundCircle;
		private final ImageView icon;
		private final TextView iconCount;
		private final TextView titleText;

		public InfoViewHolder(View view) {
			backgroundCircle = view.findViewById(R.id.vote_feature_bg_circle);
			icon = view.findViewById(R.id.vote_feature_icon);
			iconCount = view.findViewById(R.id.vote_feature_icon_count);
			titleText = view.findViewById(R.id.vote_feature_title);

			// The row must already have LinearLayout.LayoutParams, which inflating against a
			// LinearLayout parent provides.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			layoutParams.weight = 1.0f;
			view.setLayoutParams(layoutParams);
		}

		static ImageView getBackgroundCircle(InfoViewHolder viewHolder) {
			return viewHolder.backgroundCircle;
		}

		static ImageView getIcon(InfoViewHolder viewHolder) {
			return viewHolder.icon;
		}

		static TextView getIconCount(InfoViewHolder viewHolder) {
			return viewHolder.iconCount;
		}

		static TextView getTitleText(InfoViewHolder viewHolder) {
			return viewHolder.titleText;
		}
	}
}
