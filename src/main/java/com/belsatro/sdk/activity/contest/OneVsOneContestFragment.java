/*
 * Shows a two-participant contest. onLayoutCreated finds the views and starts the loading phase.
 * updateContent builds a ContestDataLoader once and asks it to load, and the loader calls
 * updateContestData with the contest and its participant list. The first two participants fill the
 * two participant views and vote buttons. When enabled, a Firebase connection opened on the first
 * data triggers further refreshes. The toolbar is shown only in portrait.
 */
package com.belsatro.sdk.activity.contest;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class OneVsOneContestFragment extends BelsatroContentFragment {

    public TextView titleView;
    public TextView descriptionView;
    public BelsatroParticipantView participant1View;
    public BelsatroParticipantView participant2View;
    public BelsatroVoteButton vote2Button;
    public BelsatroVoteButton vote1Button;

    /**
     * Last non-null contest passed to updateContestData.
     */
    public BelsatroContestData contestData;

    /**
     * Created on the first updateContent call and reused afterwards, so its key and intervals come
     * from that first call.
     */
    public ContestDataLoader dataLoader;

    /**
     * Set after the first connection and never cleared, so each fragment instance connects at most
     * once.
     */
    public boolean firebaseConnected = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_battle_contest_fragment;
    }

    @Override
    public final void onLayoutCreated(View contentView, Bundle b) {
        titleView = findViewById(R.id.belsatro_battle_contest_title);
        descriptionView = findViewById(R.id.belsatro_battle_contest_description);

        participant1View = findViewById(R.id.belsatro_battle_contest_participant_1);
        vote1Button = findViewById(R.id.belsatro_battle_contest_vote_button_1);

        participant2View = findViewById(R.id.belsatro_battle_contest_participant_2);
        vote2Button = findViewById(R.id.belsatro_battle_contest_vote_button_2);

        startLoadingPhase();

    }

    // Update contest data when we get new data from `ContestDataLoader`
    public final void updateContestData(@Nullable final BelsatroContestData data, @Nullable final List<BelsatroParticipantData> participants) {
        // Null data keeps the loading phase and the current views.
        if (data == null) {
            return;
        }

        // Listen for changes of this contest over firebase
        if (!firebaseConnected && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
            d("Connect to firebase");
            ContestFirebaseConnection
                    .init(data.getKey())
                    .setOnUpdate(() -> {
                        // Refresh the content on update
                        updateContent();
                    })
                    .startConnection(this);

            firebaseConnected = true;
        }

        // Title and description are set even when the participant list turns out to be null or
        // empty.
        startContentPhase();

        d("updateContestData: %s", data.getKey());
        this.contestData = data;
        this.titleView.setText(data.getTitle());
        this.descriptionView.setText(data.getText());

        if (contestData == null || participants == null || participants.isEmpty()) {
            return;
        }

        d("updateContestParticipants: %s", contestData.getKey());
        // Fewer than two participants leaves both sides unchanged. Entries after the second are
        // ignored, so with three participants only indices 0 and 1 are shown.
        if (participants.size() >= 2) {

            final String contestKey = contestData.getKey();
            final BelsatroParticipantData participant1Data = participants.get(0);
            final BelsatroParticipantData participant2Data = participants.get(1);

            // A null entry skips that side, which keeps whatever an earlier update bound there.
            if (participant1Data != null) {
                vote1Button.setContestKey(contestKey);
                vote1Button.setParticipantKey(participant1Data.getKey());
                participant1View.update(contestData,participant1Data, "no_button");
            }

            if (participant2Data != null) {
                vote2Button.setContestKey(contestKey);
                vote2Button.setParticipantKey(participant2Data.getKey());
                participant2View.update(contestData,participant2Data,"no_button");
            }
        }
    }

    /**
     * The cast requires the host to be a BelsatroScreenActivity, and any other activity throws
     * ClassCastException.
     */
    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentActivity act = getActivity();
        if (act != null) {
            ((BelsatroScreenActivity)act).setHasToolbar(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final void updateContent(@NonNull final BelsatroScreenActivity activity, final Bundle details) {
        // Toolbar visibility follows the current orientation on every load, as in
        // onConfigurationChanged.
        activity.setHasToolbar(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        // details must be non-null, since getString is called on it directly.
        String key = details.getString("intent_contest_key");
        if (dataLoader == null) {
            // Full contest data refreshes daily and active data every minute. Participants are
            // requested so updateContestData receives a list.
            dataLoader = ContestDataLoader.init(activity, key)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(1))
                    .setActiveDataUpdateInterval(TimeUnit.MINUTES.toMillis(1))
                    .setNeedsActiveData(true)
                    .setNeedsParticipantList(true)
                    .setOnDataListener(this::updateContestData);
        }
        // Runs on every updateContent call, including the refreshes triggered by Firebase.
        dataLoader.load();
    }

}
