/*
 * Fills one announcement panel either for a contest, with up to three participant images, or for a
 * survey, showing a title, an optional description and a countdown between start and end. A state
 * listener must be registered through onContestStateUpdate or onSurveyStateUpdate before the
 * matching setData call; otherwise the view is made invisible and nothing is bound. Each setData
 * call works out the current state, starts the TimeView countdown for pre-start states and reports
 * that state to the listener. When the countdown finishes, the view hides itself and reports
 * RUNNING.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData.ContestState;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData.SurveyState;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.view.time.TimeView;

import java.util.Date;
import java.util.List;

public class BelsatroAnnouncedView extends FrameLayout {
	public static final String TAG = "BelsatroAnnouncedView";

	private ImageView centerImage;
	private ImageView leftImage;
	private ImageView rightImage;
	private TimeView timeView;
	private TextView title;
	private TextView description;
	private RelativeLayout contestParticipantImages;
	private TextView closedView;
	/**
	 * Required for contest binding. It receives the computed contest state once per contest
	 * setData call, and RUNNING again when the countdown finishes.
	 */
	private BelsatroResultListener<ContestState> contestStateListener;
	/**
	 * Required for survey binding, with the same two callbacks as the contest listener but with
	 * survey states.
	 */
	private BelsatroResultListener<SurveyState> surveyStateListener;

	public BelsatroAnnouncedView(Context context) {
		super(context);
		init();
	}

	public BelsatroAnnouncedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BelsatroAnnouncedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Inflates announced_view_layout into this FrameLayout and caches its children. Every
	 * constructor runs it, so all fields are set before any setData call.
	 */
	private void init() {
		final Context context = getContext();
		inflate(context, R.layout.announced_view_layout, this);
		
		centerImage = findViewById(R.id.announced_layout_center_image);
		leftImage = findViewById(R.id.announced_layout_left_image);
		rightImage = findViewById(R.id.announced_layout_right_image);
		title = findViewById(R.id.announced_layout_title);
		description = findViewById(R.id.announced_layout_description);
		contestParticipantImages = findViewById(R.id.announced_layout_images);
		timeView = findViewById(R.id.announced_layout_time_view);
		closedView = findViewById(R.id.announced_layout_closed);
	}

	/**
	 * Used for a finished survey to swap the countdown for the closed label; nothing in this class
	 * turns it back.
	 */
	private void showClosedView() {
		timeView.setVisibility(View.GONE);
		closedView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns this so calls can be chained, e.g.
	 * view.onContestStateUpdate(listener).setData(contest, participants).
	 */
	public BelsatroAnnouncedView onContestStateUpdate(BelsatroResultListener<ContestState> contestStateListener) {
		this.contestStateListener = contestStateListener;
		return this;
	}
	public BelsatroAnnouncedView onSurveyStateUpdate(BelsatroResultListener<SurveyState> surveyStateListener) {
		this.surveyStateListener = surveyStateListener;
		return this;
	}

	/**
	 * Participants fill the image slots in the order center, left, right. With two participants
	 * only center and left are set, and entries past the third are ignored. Slots without a
	 * participant keep whatever image they showed before.
	 */
	public void setData(BelsatroContestData contestData, List<BelsatroParticipantData> participants) {
		if (contestData == null || participants == null || this.contestStateListener == null) {
			// INVISIBLE rather than GONE, so the empty view still takes its layout space.
			setVisibility(INVISIBLE);
			return;
		}

		setVisibility(VISIBLE);
		int participantCount = participants.size();
		if (participantCount >= 1) {
			participants.get(0).getImageChooser()
					.to(this.centerImage);
			if (participantCount >= 2) {
				participants.get(1).getImageChooser()
						.to(this.leftImage);
				if (participantCount >= 3) {
					participants.get(2).getImageChooser()
							.to(this.rightImage);
				}
			}
		}
		this.title.setText(contestData.getTitle());
		if (contestData.getText() == null || CTextUtils.isEmpty(contestData.getText()) ) {
			this.description.setVisibility(GONE);
		} else {
			this.description.setVisibility(VISIBLE);
			this.description.setText(contestData.getText());
		}

		Date start = contestData.getContestConfig().getStart();
		Date end = contestData.getContestConfig().getEnd();
		this.timeView.setStartAndEndTime(start, end);

		// ANNOUNCED and SETUP start the countdown, and RUNNING hides only the time view; any other
		// state leaves the timer as it is.
		ContestState contestState = ContestState.getContestState(contestData);
		switch (contestState) {
			case ANNOUNCED:
			case SETUP:
				this.timeView.startTimer();
				break;
			case RUNNING:
				this.timeView.setVisibility(View.GONE);
				break;
		}
		// Replaces any earlier countdown listener, so only the latest binding reacts. It acts only
		// on a non-null true value.
		this.timeView.setOnCountDownFinishedListener(triggered -> {
			if (triggered == null || !triggered) return;
			setVisibility(View.GONE);
			this.contestStateListener.onResult(ContestState.RUNNING);
		});
		this.contestStateListener.onResult(contestState);
	}

	/**
	 * Always hides the participant images. Start and end must both be non-null for the countdown,
	 * the state switch and the listener call. Otherwise only the title and description are shown
	 * and surveyStateListener is never called.
	 */
	public void setData(BelsatroSurveyData surveyData) {
		if (surveyData == null || this.surveyStateListener == null) {
			setVisibility(INVISIBLE);
			return;
		}

		setVisibility(View.VISIBLE);
		this.contestParticipantImages.setVisibility(GONE);

		Date start = surveyData.getStart();
		Date end = surveyData.getEnd();
		this.title.setText(surveyData.getTitle());
		this.title.setVisibility(View.VISIBLE);
		if (surveyData.getText() == null || CTextUtils.isEmpty(surveyData.getText())) {
			this.description.setVisibility(GONE);
		} else {
			this.description.setVisibility(VISIBLE);
			this.description.setText(surveyData.getText());
		}
		
		if (start != null && end != null) {
			this.timeView.setStartAndEndTime(start, end);
			
			SurveyState surveyState = SurveyState.getSurveyState(surveyData);
			// Unlike the contest case, RUNNING hides the whole view, and FINISHED shows the closed
			// label instead of a countdown.
			switch (surveyState) {
				case ANNOUNCED:
					this.timeView.startTimer();
					break;
				case RUNNING:
					setVisibility(GONE);
					break;
				case FINISHED:
					showClosedView();
					break;
			}
			this.timeView.setOnCountDownFinishedListener(triggered -> {
				if (triggered == null || !triggered) return;
				setVisibility(View.GONE);
				this.surveyStateListener.onResult(SurveyState.RUNNING);
			});
			this.surveyStateListener.onResult(surveyState);
		}
	}
}
