package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.header.ContestParticipantHeader;
import com.belsatro.sdk.util.view.contest.header.ContestTabHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Shows a contest's participants as grid, results or swipe tabs. The tab header is an adapter
 * header. While the contest is announced, the announced view replaces it.
 */
public class ContestParticipantWidget extends FrameLayout {

    private static final String TAG = "C-ParticipantWidget";

    private final List<BelsatroParticipantData> participants = new ArrayList<>();
    private final ContestParticipantAdapter adapter = new ContestParticipantAdapter();

    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup participantRecyclerContainer;
    private RecyclerView participantRecycler;

    private ProgressBar loadingSpinner;
    private View loadingLayout;

    private BelsatroContestData contestData;

    private ContestDataLoader contestDataLoader;
    private ContestParticipantHeader contestTabHeaders;
    private BelsatroAnnouncedView contestAnnouncedView;

    private int columnCount;


    /**
     * Null until updateParticipants first runs, then always true. So the automatic switch to
     * results happens at most once per widget instance.
     */
    private Boolean resultsShown = null;

    private SwipeVoteView swipeFooter;

    /**
     * Dimensions come from the BelsatroSettings context, but the view's own context is passed for
     * the calculation. This is recomputed on configuration change.
     */
    private int getColumnCount() {
        Resources resources = BelsatroSettings.getContext().getResources();
        float columnWidth = resources.getDimension(R.dimen.belsatro_participant_widget_item_width);
        float minColumnWidth = resources.getDimension(R.dimen.belsatro_participant_widget_item_min_width);

        return BelsatroSettings.config().getOptimalColumnCount(
                getContext(),
                columnWidth,
                minColumnWidth,
                1f
        );
    }

    public ContestParticipantWidget(Context context) {
        super(context);
        columnCount = getResources().getInteger(R.integer.default_column_count);
        init(context);
    }

    public ContestParticipantWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnCount = getResources().getInteger(R.integer.default_column_count);
        init(context);
    }

    public ContestParticipantWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        columnCount = getResources().getInteger(R.integer.default_column_count);
        init(context);
    }


    private final ContestTabHeader.SelectionListener tabHeaderSelectionListener = selectedTab -> {
        updateContent();
        contestTabHeaders.update();
    };

    private void init(Context context) {
        contestTabHeaders = new ContestParticipantHeader(getContext());
        contestTabHeaders.setTabHeaderSelectionListener(tabHeaderSelectionListener);
        contestAnnouncedView = new BelsatroAnnouncedView(getContext());
        LayoutInflater.from(context).inflate(R.layout.belsatro_participant_widget, this, true);

        swipeRefresh = findViewById(R.id.belsatro_participant_widget_swipe_refresh);
        participantRecyclerContainer = findViewById(R.id.belsatro_participant_container);
        participantRecycler = swipeRefresh.findViewById(R.id.belsatro_participant_widget_recycler);
        swipeRefresh.setOnRefreshListener(onRefreshListener);
        BelsatroUtil.color().setupSwipeColors(swipeRefresh);

        ViewCompat.setTranslationZ(participantRecycler, 1.0f);
        participantRecycler.setHasFixedSize(true);

        participantRecycler.setItemViewCacheSize(6);
        // Must be set before setAdapter. RecyclerView rejects a stable-id change once the adapter
        // has observers.
        adapter.setHasStableIds(true);
        participantRecycler.setAdapter(adapter);

        // Must be computed before updateAdapter, which builds the grid layout manager with this
        // count.
        columnCount = getColumnCount();

        loadingLayout = findViewById(R.id.belsatro_participant_widget_loading_layout);
        loadingSpinner = findViewById(R.id.belsatro_participant_widget_loading_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingSpinner, R.color.belsatro_black);

        updateAdapter();
    }

    /**
     * The footer is created once and reused. Layout params are reapplied on every call. Does
     * nothing without a context.
     */
    private void setupSwipeVoteContainer() {
        if (getContext() == null) {
            return;
        }

        if (swipeFooter == null) {
            swipeFooter = new SwipeVoteView(getContext());
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        swipeFooter.setLayoutParams(params);
    }

    /**
     * The first call creates and installs the grid layout manager. Later calls keep it, read a
     * position from it and reapply that position after the column count changes.
     */
    private void updateAdapter() {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) participantRecycler.getLayoutManager();
        int scrollPosition = 0;

        if (gridLayoutManager != null) {
            scrollPosition = gridLayoutManager.findLastVisibleItemPosition();
        } else {
            gridLayoutManager = adapter.getGridLayoutManager(getContext(), columnCount);
            participantRecycler.setLayoutManager(gridLayoutManager);
        }

        adapter.setColumnCount(columnCount);
        participantRecycler.scrollToPosition(scrollPosition);
        adapter.notifyDataSetChanged();
    }

    private void updateParticipants() {
        // At this point we have got initial data from this
        // contest and need to show data if needed
        if (contestData == null) {
            return;
        }

        // On first show of a finished contest with visible votes, switch to results
        if (resultsShown == null && !contestData.isRunning() &&
                !contestData.isVotesHidden()) {

            contestTabHeaders.toggleResults();
            participantRecycler.smoothScrollToPosition(1);

        }

        // Set even when results were not toggled, so a contest that finishes later is not switched
        // automatically.
        resultsShown = true;
        updateParticipantsToAdapter();
    }

    private void updateParticipantsToAdapter() {
        adapter.clear();

        // If we have cached participants from already performed search
        if (participants != null) {
            // Check if we want to limit the amount of participants shown
            // outside the grid by setting.
            int limitResultAmount = -1;
            // -1 means no limit. It stays -1 when there is no contest data.
            if (contestData != null) {
                limitResultAmount = contestData.getContestConfig().getLimitResultAmount();
            }

            // Mode 0 is grid, 1 is results, -1 is any other tab. The same value drives the sort
            // check and each adapter.add.
            int mode;
            if (contestTabHeaders.isGridSelected()) {
                mode = 0;
            } else if (contestTabHeaders.isResultsSelected()) {
                mode = 1;
            } else {
                mode = -1;
            }

            // Check if we have changed to sort order
            BelsatroVoteService.checkParticipantOrder(contestData, participants, mode);

            for (int i = 0; i < participants.size(); i++) {

                // The limit only applies when the grid is not selected
                if (!contestTabHeaders.isGridSelected() && limitResultAmount != -1) {
                    // and we have reached results
                    if (i >= limitResultAmount) {
                        // Stop adding participants to the list
                        break;
                    }
                }

                BelsatroParticipantData participant = participants.get(i);
                // Set the participant to the adapter
                adapter.add(participant, mode);
            }
        }

        // Set the next token to know if we need to fetch more results when scrolled down
        if (contestData != null) {
            String nextToken = BelsatroSettings.config().getNextToken(contestData.getKey());
            adapter.setNextToken(nextToken);
        }
        adapter.setLoading(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only sets the flag; it does not return it. Does nothing until loadContestData has created
     * the loader.
     */
    public void isVoteListeningEnabled(boolean enabled) {
        if (contestDataLoader != null) {
            contestDataLoader.setVoteListeningEnabled(enabled);
        }
    }

    /**
     * Pull-to-refresh always loads with an update interval of 0.
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> loadContestData(0);

    /**
     * Does nothing until setContestData has given a contest. The loader is created once, for the
     * key of the contest present at that first call, and is reused afterwards.
     */
    public void loadContestData(long dataUpdateInterval) {
        if (contestData == null) {
            return;
        }
        adapter.setLoading(true);

        if (contestDataLoader != null) {
            // The vote listener is disconnected before each reload.
            contestDataLoader.disconnectVoteListener();
        }

        if (contestDataLoader == null) {
            contestDataLoader = ContestDataLoader.init(getContext(), contestData.getKey())
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setOnDataListener((data, participants) -> {
                        // The data callback replaces the contest and participants through
                        // setContestData, then stops the refresh indicator.
                        setContestData(data, participants);
                        setRefreshing(false);
                    })
                    .setOnErrorListener((errorCode, error) -> {
                        // On failure, loading is cleared and a short toast is shown using the
                        // BelsatroSettings context.
                        adapter.setLoading(false);
                        String message = BelsatroSettings.getContext().getString(R.string.belsatro_content_download_failed);
                        Toast.makeText(BelsatroSettings.getContext(), message, Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                        setRefreshing(false);
                    });
        }

        QLog.d(TAG, "loadContestData(%s)", dataUpdateInterval);
        contestDataLoader.setDataUpdateInterval(dataUpdateInterval);
        contestDataLoader.load();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Mirrors onDetachedFromWindow. It only reconnects a loader that already exists.
        if (contestDataLoader != null) {
            contestDataLoader.connectVoteListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int columnCount = getColumnCount();


        // The layout is rebuilt only when the count really changes, not on every configuration
        // change.
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            updateAdapter();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (contestDataLoader != null) {
            contestDataLoader.disconnectVoteListener();
        }
    }

    /**
     * Scrolls to the first adapter item whose key is not in the pending-vote set. If that item
     * lies past the last visible position, the target moves up to 3 items further while staying
     * inside getRealItemCount. Example: 12 items, last visible 4, first unsubmitted 6 gives 9.
     * First unsubmitted 10 gives 11. If every item is submitted, nothing scrolls and no event is
     * sent.
     */
    public void scrollToFirstUnSubmitted() {
        Set<String> submittedParticipants = BelsatroVoteService.getInstance().getPendingVoteParticipantKeys();

        RecyclerView.LayoutManager layoutManager = participantRecycler.getLayoutManager();
        int lastVisiblePosition = 0;

        if (layoutManager instanceof LinearLayoutManager) {
            // Stays 0 for layout managers that are not LinearLayoutManager. GridLayoutManager is
            // one.
            lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        for (int i = 0; i < adapter.getRealItemCount(); i++) {
            BelsatroParticipantData item = adapter.getItem(i);
            if (item != null && !submittedParticipants.contains(item.getKey())) {
                // Try to scroll ahead a little if possible so user could see some content from the following participants
                if (i > lastVisiblePosition && i + 3 < adapter.getRealItemCount()) {
                    i = i + 3;
                } else if (i > lastVisiblePosition && i + 2 < adapter.getRealItemCount()) {
                    i = i + 2;
                } else if (i > lastVisiblePosition && i + 1 < adapter.getRealItemCount()) {
                    i = i + 1;
                }

                participantRecycler.smoothScrollToPosition(i);
                // The event is dispatched 200 ms after the scroll starts.
                BelsatroWorkService.runOnUiThreadDelayed(() -> BelsatroEventService.getInstance().dispatchEvent(56), 200);
                return;
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        // Tabs use the contrast colour at full alpha, plus the same colour at 0.7 alpha.
        int contrastColor = BelsatroUtil.color().getContrastColor(color);
        int tabColor = BelsatroUtil.color().adjustAlpha(contrastColor, 0.7f);
        contestTabHeaders.setTabColors(contrastColor, tabColor);

        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, contrastColor);
    }

    /**
     * Adds Contest data to this widget to refresh it.
     *
     * @param newData New ContestData to set to the Widget
     * @param contestParticipants New participants to set to the Widget
     */
    public void setContestData(BelsatroContestData newData, List<BelsatroParticipantData> contestParticipants) {
        // Participants are copied into this widget's own list, so contestParticipants must not be
        // null. With null newData the list is still replaced, but updateContent is not called.
        this.contestData = newData;
        this.participants.clear();
        this.participants.addAll(contestParticipants);

        if (this.contestData != null) {
            adapter.setContestKey(this.contestData.getKey());

            updateContent();
        }
    }

    public void setHeader(final View view) {
        contestTabHeaders.setCustomHeader(view);
    }

    public void setRefreshEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    public void showSwipeVote() {
        contestTabHeaders.toggleSwipe();
    }

    public void toggleLoadingLayout(boolean toggle) {
        loadingLayout.setVisibility(toggle ? VISIBLE : GONE);
    }

    /**
     * Rebuilds the header, tabs, swipe footer and adapter items from the current contestData. This
     * runs on every data update and every tab change.
     */
    public void updateContent() {
        if (contestData == null) {
            adapter.setLoading(false);
            adapter.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        // Check if the contest is announced and if so clear stuff and
        // lets show the upcoming content.
        // This is called every time here so if in between times the
        // contest changes it can be updated
        if (BelsatroContestData.ContestState.getContestState(contestData) == BelsatroContestData.ContestState.ANNOUNCED) {
            adapter.clear();
            adapter.clearHeaders();
            contestTabHeaders.toggleResults();
            contestAnnouncedView.onContestStateUpdate(announceState -> {
                // Null state updates are ignored.
                if (announceState == null) {
                    return;
                }

                // If the announced contest has started running, load contest
                // data again to reload the contest and its participants
                if (BelsatroContestData.ContestState.RUNNING.equals(announceState)) {
                    loadContestData(0);
                }

            }).setData(contestData, participants);
            adapter.addHeader(contestAnnouncedView);
            // The tab header stays hidden while announced. It is made visible again below once the
            // contest leaves that state.
            contestTabHeaders.setVisibility(GONE);
            adapter.notifyDataSetChanged();
            return;
        }

        contestTabHeaders.setVisibility(VISIBLE);

        // Make sure result view is enabled if results are not hidden.
        boolean resultsEnabled = !contestData.isVotesHidden();

        contestTabHeaders.showResults(resultsEnabled);

        // Make sure grid view is enabled if we have
        // grid view settings set for the current contest
        boolean gridEnabled = !contestData.getContestConfig().isGridHidden();

        QLog.d(TAG, "updateContent() isGridHidden: %s", gridEnabled);

        contestTabHeaders.showGrid(gridEnabled);

        // Make sure swipe view is enabled if we are currently
        // running and if skin is swipe
        boolean swipeEnabled = contestData.isRunning() && ("swipe").equals(contestData.getSkinType());
        contestTabHeaders.showSwipe(swipeEnabled);

        // Set header to be visible again in case they are
        // currently hidden for announced content.
        adapter.clearHeaders();
        // After clearing, the tab header is re-added at index 0, so it always comes before any
        // other header.
        adapter.addHeader(0, contestTabHeaders);

        // The footer is removed first so it is never added twice. A view that already has a parent
        // cannot be added again.
        if (swipeFooter != null) {
            participantRecyclerContainer.removeView(swipeFooter);
        }

        // If swipe selected, set some additional settings for the swipe view
        if (contestTabHeaders.isSwipeSelected()) {
            setupSwipeVoteContainer();
            participantRecyclerContainer.addView(swipeFooter);

            if (swipeFooter != null) {
                swipeFooter.updateContent(contestData.getKey());
            }

            participantRecycler.scrollToPosition(0);
            // Pull-to-refresh is off while swiping and on for the other tabs.
            setRefreshEnabled(false);
        } else { //allow pull down to refresh
            setRefreshEnabled(true);
        }

        adapter.updateContest(contestData);
        // Make sure grid or result is showed
        if (contestTabHeaders.isShowingParticipants()) {
            // Results or grid tabs fill the adapter. Any other tab leaves it empty.
            updateParticipants();
        } else {
            adapter.clear();
        }
        // Set the next token to know if we need to fetch more results when scrolled down
        String nextToken = BelsatroSettings.config().getNextToken(contestData.getKey());
        adapter.setNextToken(nextToken);
        // Show all changes to adapter
        adapter.notifyDataSetChanged();
    }

}
