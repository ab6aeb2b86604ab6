/*
 * Shows one contest as a card row looked up by key. setContestKey reads the contest from the local
 * Realm store asynchronously, and on success binds it. If nothing is stored, the view shows its
 * spinner, fetches the contest with FetchSingleContest and repeats the read once the request
 * succeeds. Binding sets the title, the countdown to the end, the vote count, the time since
 * start, the image, the click handler and a running or ended status.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchSingleContest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.time.TimeView;

import okhttp3.Response;

public class BelsatroContestView extends FrameLayout {
	public Animation enterImageAnimation;
	public ImageView image;
	public View button;
	public TimeView timeView;
	public ImageButton votedStar;
	public TextView whenPostedText;
	public TextView voteCountText;
	public TextView title;

	/**
	 * Assigned inside the asynchronous Realm read and used in its success callback.
	 */
	private BelsatroContestData contestData;
	private String contestKey;
	private ProgressBar loadingSpinner;

	public BelsatroContestView(Context context) {
		super(context);
		init(context);
	}

	public BelsatroContestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BelsatroContestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Hides the button until a contest is bound. The updateContent call at the end returns at
	 * once, because contestKey is still unset during construction.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.contest_row, this, true);

		loadingSpinner = findViewById(R.id.contest_row_spinner);
		BelsatroUtil.color().setupSpinnerColorResource(loadingSpinner, R.color.belsatro_primary);
		enterImageAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		image = findViewById(R.id.gig_row_image);
		this.timeView = findViewById(R.id.gig_row_time_left_view);
		whenPostedText = findViewById(R.id.when_posted_text);
		votedStar = findViewById(R.id.voted_star);
		voteCountText = findViewById(R.id.vote_count_text);
		button = findViewById(R.id.gig_row_button);
		title = findViewById(R.id.gig_row_title);

		button.setVisibility(GONE);
		this.timeView.showSeconds(true);
		updateContent();
	}

	/**
	 * Changes only the enabled state; the click listener is attached later, when a contest is
	 * bound.
	 */
	public void enableDefaultClicks(boolean enable) {
		this.button.setEnabled(enable);
	}

	public void setContestKey(String key) {
		this.contestKey = key;
		updateContent();
	}

	/**
	 * Does nothing for a null or empty key. contestUpdate runs only after the read transaction
	 * succeeds.
	 */
	private void updateContent() {
		if (TextUtils.isEmpty(contestKey)) return;

		BelsatroRealmHelper.read(realm -> {
			this.contestData = BelsatroContestData.getContest(realm, this.contestKey);
		}).onSuccess(() -> {
			contestUpdate();
		}).runTransactionAsync();
	}

	private void contestUpdate() {
		// Null means the contest is not stored locally, so it is fetched from the network.
		if (contestData == null) {
			fetchContest();
		} else {
			this.loadingSpinner.setVisibility(View.GONE);
			this.contestKey = contestData.getKey();
			this.title.setText(this.contestData.getTitle());
			this.timeView.setEndTime(contestData.getContestConfig().getEnd());
			BelsatroUtil.text(voteCountText).formatNumber(this.contestData.getVoteCountData().getTotalVoteCount());
			this.whenPostedText.setText(BelsatroUtil.time().timeAgo(this.contestData.getContestConfig().getStart(), true));

			ImageChooser imageChooser = this.contestData.getImageChooser();
			BelsatroImageData image = this.contestData.getImage();
			// The image height is set from the stored image ratio and the view's current width.
			// Without image data the height is left as it is.
			if (image != null) {
				BelsatroUtil.view(this.image).setupViewHeight(image.getRatio(), getWidth());
			}
			imageChooser.setDefaultResource(R.color.belsatro_white).setEnterAnimation(this.enterImageAnimation).to(this.image);
			this.button.setVisibility(VISIBLE);
			this.button.setOnClickListener(new OnBelsatroContentClick().setData(this.contestData));
			// A running contest clears any override and shows the running label as a red prefix.
			// Any other state shows the ended text in green.
			if (contestData.isRunning()) {
				timeView.overrideText(null);
				int liveColor = BelsatroSettings.getColor(R.color.belsatro_red);
				String live = BelsatroSettings.getString(R.string.belsatro_contest_status_running);
				this.timeView.setTextPrefix(live);
				this.timeView.setTextColor(liveColor);
			} else {
				String ENDED_TEXT = BelsatroSettings.getString(R.string.belsatro_contest_status_ended);
				this.timeView.overrideText(ENDED_TEXT);
				int endColor = BelsatroSettings.getColor(R.color.belsatro_green);
				this.timeView.setTextColor(endColor);
			}
		}
	}

	/**
	 * Returns at once for an empty key. After the base onSuccess handling, the local read runs
	 * again so the stored contest can be bound.
	 */
	private void fetchContest() {
		if (CTextUtils.isEmpty(this.contestKey)) return;

		this.loadingSpinner.setVisibility(View.VISIBLE);
		new FetchSingleContest(this.contestKey) {
			@Override
			public void onSuccess(int statusCode, Response response) {
				super.onSuccess(statusCode, response);
				refreshContent(BelsatroContestView.this);
			}
		}.runRequest();
	}

	/**
	 * Called by the fetch callback to run the local read again and rebind the view.
	 */
	static void refreshContent(BelsatroContestView contestView) {
		contestView.updateContent();
	}
}
