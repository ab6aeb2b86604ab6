/*
 * Shows a poll contest as a scrolling list: a header card with image, title, description and voter
 * count forms the first row, participants follow, and a countdown bar sits below. onLayoutCreated
 * wires the views and adapter, starts the first load and subscribes to a Firebase connection for
 * the contest key, which re-runs updateContent on each remote update. updateContent builds one
 * ContestDataLoader and reuses it. Its data callback, onDataLoaded, refills the adapter, restyles
 * the header, and switches between the announced view and the list by contest state. The
 * needUpdate and dataLoader fields are shared with the announced view's callback, which forces a
 * fresh load once the contest starts running.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.view.time.TimeView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroPollContestFragment extends BelsatroContentFragment {

    private View backgroundLayout;

    private CardView headerTitleCard;
    private BelsatroModifiableImageView headerImage;
    private TextView headerTitle;
    private TextView headerDescription;
    private View headerVoterCountLayout;
    private AppCompatImageView headerVoterImage;
    private TextView headerVoterCount;

    private RecyclerView recyclerView;
    private View timeLineContainer;
    private TimeView timeLeftView;

    private BelsatroPollContestParticipantAdapter adapter;
    private boolean needUpdate = false;
    private ContestDataLoader dataLoader;
    private BelsatroAnnouncedView announcedView;

    /**
     * Returns null when the fragment has no arguments, and onLayoutCreated then skips the Firebase
     * subscription.
     */
    private String getContestKey() {
        Bundle bundle = getArguments();
        if(bundle == null) return null;
        return bundle.getString("intent_contest_key");
    }

    /**
     * A null contest leaves the current header and list untouched. Otherwise the participants are
     * replaced wholesale: the adapter is cleared, then every non-null entry is re-added under its
     * key, so the list mirrors the latest load.
     */
    private void onDataLoaded(BelsatroContestData contest, List<BelsatroParticipantData> data) {
        if(contest == null) return;
        clearError();
        setContest(contest);
        adapter.clear();
        adapter.updateContestStatus(contest);
        if(data != null) {
            for(int i = 0; i < data.size(); i++) {
                BelsatroParticipantData item = data.get(i);
                if (item != null) adapter.add(item.getKey(), item);
            }
        }
        // Removes the loading row that updateContent appended before the load started.
        setLoadingParticipants(false);
        BelsatroContestData.ContestState state = BelsatroContestData.ContestState.getContestState(contest);
        d("Contest state %s", state);
        // SETUP and ANNOUNCED hide the timeline and show the announced view. RUNNING shows the
        // timeline, clears any override and labels it as running. FINISHED shows the timeline with
        // a fixed ended text as an override.
        switch (state){
            case SETUP:
            case ANNOUNCED:
                showAnnouncedView(contest,data);
                timeLineContainer.setVisibility(View.GONE);
                break;
            case RUNNING:
                timeLineContainer.setVisibility(View.VISIBLE);
                timeLeftView.overrideText(null);
                timeLeftView.setTextPrefix(BelsatroSettings.getString(R.string.belsatro_contest_status_running).toUpperCase());
                break;
            case FINISHED:
                timeLineContainer.setVisibility(View.VISIBLE);
                timeLeftView.overrideText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
                break;
        }
        // Applied after the state branch for every state, including SETUP and ANNOUNCED, where the
        // timeline is hidden.
        timeLeftView.setEndTime(contest.getContestConfig().getEnd());
        // One notify covers the clear, the adds and the loading-row change above.
        adapter.notifyDataSetChanged();
    }


    /**
     * Colors come from the contest style with fallbacks: white for the background, a resource
     * color for the header card. Text falls back to the contrast color of the card color, so
     * header text stays readable when the style gives no text color.
     */
    private void setContest(BelsatroContestData contest) {
        Context context = getContext();
        if(context == null || contest == null) return;
        StyleUtilEngine engine = BelsatroUtil.style(contest.getStyle());
        int backgroundColor = engine.getBackgroundColor(Color.WHITE);
        int primaryColor = engine.getPrimaryColor(ContextCompat.getColor(context, R.color.belsatro_poll_header_text_background_color));
        backgroundLayout.setBackgroundColor(backgroundColor);
        headerTitleCard.setCardBackgroundColor(primaryColor);
        int textColor = engine.getTextColor(BelsatroUtil.color().getContrastColor(primaryColor));


        BelsatroImageData image = contest.getImage();
        // With no image, the service tag is cleared and the bitmap dropped before hiding, so the
        // view holds nothing from an earlier load.
        if (image != null) {
            headerImage.setVisibility(View.VISIBLE);
            contest.getImageChooser().to(headerImage);
        } else {
            BelsatroImageService.clearTag(headerImage);
            headerImage.setImageBitmap(null);
            headerImage.setVisibility(View.GONE);
        }

        final String text = contest.getText();
        boolean hasDescription = !TextUtils.isEmpty(text);
        BelsatroUtil.text(headerDescription)
                .html(text)
                .textColor(textColor)
                .setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        BelsatroUtil.text(headerVoterCount).textColor(textColor);
        BelsatroUtil.image(headerVoterImage).changeIconTint(textColor);
        BelsatroUtil.text(headerTitle).html(contest.getTitle()).textColor(textColor);
        timeLeftView.setTextColor(textColor);

        // The voter row is hidden when votes are hidden, and also whenever the unique count is
        // zero or less. For example, 3 voters gives "3 " followed by the plural string chosen for
        // quantity 3.
        headerVoterCountLayout.setVisibility(contest.isVotesHidden() ? View.GONE : View.VISIBLE);
        long voteCount = contest.getVoteCountData().getUniqueVoterCount();
        if (voteCount > 0) {
            headerVoterCount.setText(voteCount + " " + context.getResources().getQuantityString(R.plurals.belsatro_answers, (int)voteCount));
        } else {
            headerVoterCountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The loading marker goes at the index equal to the real item count, just after the last
     * participant. Passing false removes it, and the whole list is notified either way.
     */
    private void setLoadingParticipants(boolean value) {
        d("setLoadingParticipants: %s", value);
        if(value) {
            int lastItemIndex = adapter.getRealItemCount();
            adapter.setLoading(lastItemIndex, true);
        } else {
            adapter.setLoading(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing unless both contest and participants are non-null. The callback ignores null
     * states and any state other than RUNNING.
     */
    private void showAnnouncedView(BelsatroContestData contest, List<BelsatroParticipantData> participants){
        if (contest != null && participants != null){
            recyclerView.setVisibility(View.GONE);
            announcedView.setVisibility(View.VISIBLE);
            announcedView.onContestStateUpdate(contestState -> {
                d("state updated %s",contestState);
                if (contestState == null){
                    return;
                }
                // On RUNNING, the views are swapped and needUpdate is set so the next loader
                // accepts no cached data. dataLoader is dropped so updateContent builds a new
                // loader instead of reusing the old one.
                if (BelsatroContestData.ContestState.RUNNING.equals(contestState)){
                    announcedView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    needUpdate = true;
                    dataLoader = null;
                    updateContent();
                }

            }).setData(contest,participants);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_poll_contest_fragment;
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        // The header is inflated without a parent and handed to the adapter as its header row, so
        // it scrolls with the participants. Its child views are therefore looked up on headerView,
        // not through the fragment's findViewById.
        View headerView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.belsatro_poll_contest_fragment_header, null, false);
        backgroundLayout = findViewById(R.id.survey_contest_background_layout);
        headerTitleCard = headerView.findViewById(R.id.survey_contest_header_title_card);
        headerImage = headerView.findViewById(R.id.survey_contest_header_contest_image);
        headerTitle = headerView.findViewById(R.id.survey_contest_header_contest_title_text);
        headerDescription = headerView.findViewById(R.id.survey_contest_header_description_text);
        headerVoterCountLayout = headerView.findViewById(R.id.survey_contest_header_voter_count_layout);
        headerVoterImage = headerView.findViewById(R.id.survey_contest_header_voter_count_image);
        headerVoterCount = headerView.findViewById(R.id.survey_contest_header_voter_count_text);
        headerImage.setImageModifiers(2);

        recyclerView = findViewById(R.id.survey_contest_recycler_view);
        timeLineContainer = findViewById(R.id.survey_contest_timeline_container);
        timeLeftView = findViewById(R.id.survey_contest_time_center_time_view);
        // Gives the countdown its running label before any data arrives; onDataLoaded sets it
        // again for RUNNING.
        timeLeftView.setTextPrefix(BelsatroSettings.getString(R.string.belsatro_contest_status_running).toUpperCase());
        adapter = new BelsatroPollContestParticipantAdapter();
        adapter.addHeader(headerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Runs the first load here; the Firebase connection below triggers the same method on each
        // remote update.
        updateContent();

        String contestKey = getContestKey();
        // The subscription is made only for a non-empty key, and the connection is started with
        // this fragment.
        if(!CTextUtils.isEmpty(contestKey)) {
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(this);
        }
        announcedView = findViewById(R.id.poll_contest_announcedView);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        setLoadingParticipants(true);
        String contestKey = getContestKey();

        // The loader is created only once and reused on later calls. It normally accepts data up
        // to 4 hours old. When needUpdate is set the age is 0, forcing fresh data, and since
        // needUpdate is never reset, every loader built after that also uses 0.
        if(dataLoader == null) {
            long acceptableDataAge = needUpdate? 0 : TimeUnit.HOURS.toMillis(4);
            // Participants are requested in running-number order, with the vote listener and
            // active data both enabled.
            dataLoader = ContestDataLoader.init(activity, contestKey)
                    .setDataUpdateInterval(acceptableDataAge)
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(true)
                    .setOnDataListener(this::onDataLoaded)
                    .setOnErrorListener((errorCode, errorMessage) -> {
                        // On error the loading row is removed so the list does not keep showing
                        // progress.
                        setLoadingParticipants(false);
                        adapter.notifyDataSetChanged();
                        setErrorMessage();
                    });
        }
        dataLoader.load();
    }

    /**
     * TODO fix.
     */
    private void clearError(){

    }

    /**
     * TODO fix.
     */
    private void setErrorMessage(){

    }
}
