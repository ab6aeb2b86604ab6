/*
 * Shows a contest's participants as a draggable ranking list split by one header row; the rows
 * above the header, up to the number of ordering positions, receive those positions' vote counts,
 * and every other row receives zero. setContest must run first: it sorts the participants by their
 * current votes, places the header and styles it. The drag callbacks then keep headerPosition in
 * step with where the header sits and rebind rows once a drag ends. saveVotes turns the final
 * order into votes, sends changed counts to the vote service, logs an analytics event and writes
 * the counts to Realm asynchronously.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedDragAndDropAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParticipantOrderingAdapter extends AdvancedDragAndDropAdapter {

    /**
     * Height in pixels of a participant row, used as the height when sizing each image's width
     * from its ratio.
     */
    public final int rowHeight;

    /**
     * Only used as the key of the ordering analytics event.
     */
    public String contestKey;
    /**
     * May be null; every reader checks for null and then treats the contest as having no ordering
     * positions.
     */
    public BelsatroContestOrderingData contestOrdering;

    public View headerView;
    public TextView headerText;
    /**
     * Adapter index of the header row; rows with a smaller index are the ranked ones. It starts at
     * 0, is set from the first zero-vote participant in setContest and is recomputed on every drag
     * move.
     */
    public int headerPosition;

    public ParticipantOrderingAdapter(Activity activity) {
        super(activity);

        this.headerPosition = 0;
        this.rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_ordering_participant_row_height);

        setHasStableIds(true);
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // A drag has just ended, so all rows are rebound to show their final order data.
        refreshAfterBackOff(recyclerView);
    }

    public final void setContest(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        // Sorts by my total votes, descending, and ties by running number, descending: votes 5, 0,
        // 3 give 5, 3, 0, and two zero-vote participants numbered 4 and 7 come out as 7 then 4.
        Collections.sort(participants, (participant1, participant2) -> {

            VoteCountData voteCount1 = participant1.getVoteCountData();

            final int compare = Integer.compare(participant2.getVoteCountData().getMyVotes().getTotalCount(),
                    voteCount1.getMyVotes().getTotalCount());

            if (compare == 0) {
                return Integer.compare(participant2.getRunningNumber(),
                        participant1.getRunningNumber());
            }
            return compare;
        });
        this.contestKey = contest.getKey();
        this.contestOrdering = contest.getContestConfig().getOrdering();

        // The header is inflated only on the first call and reused afterwards, so its text keeps
        // the position count of the contest set at that time.
        if (this.headerView == null) {
            Context context = weakActivity.get();

            // Falls back to the settings context when the weakly held activity is gone.
            this.headerView = LayoutInflater.from(context == null ? BelsatroSettings.getContext() : context)
                    .inflate(R.layout.belsatro_contest_ordering_header, null, false);
            this.headerText = headerView.findViewById(R.id.belsatro_ordering_header_text);

            int top = 0;

            if (contestOrdering != null) {
                top = contestOrdering.getPositions().size();
            }

            this.headerText.setText(BelsatroSettings.getString(R.string.belsatro_ordering_contest_header_text, top));

            ImageView headerDivider = headerView.findViewById(R.id.belsatro_ordering_header_divider);
            this.headerText.setVisibility(headerPosition == 0 ? View.VISIBLE : View.GONE);
        }

        Integer stickyHeaderPosition = null;
        int counter = 0;

        for (BelsatroParticipantData participant : participants) {
            VoteCountData voteCountData = participant.getVoteCountData();
            BelsatroMyVotes myVotes = voteCountData.getMyVotes();
            int votes = myVotes.getTotalCount();

            // Records the index of the first zero-vote participant; with votes 5, 3, 0, 0 after
            // sorting this is 2, so the header goes between the ranked and unranked participants.
            if (stickyHeaderPosition == null && votes == 0) {
                stickyHeaderPosition = counter;
            }

            add(participant.getKey(), participant);

            counter++;
        }

        // When every participant already has votes, the header goes on top.
        if (stickyHeaderPosition == null) {
            stickyHeaderPosition = 0;
        }

        // A positive position from an earlier call or drag is kept; only 0 is replaced by the
        // computed one.
        if (headerPosition <= 0) {

            headerPosition = stickyHeaderPosition;

        }

        addHeader(headerPosition, headerView);

        final String style = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        int bgColor = Color.WHITE;

        BelsatroStyle orderingStyle = contestOrdering != null ? contestOrdering.getPositionStyle() : null;
        final String orderingPrimaryColor = orderingStyle != null ? orderingStyle.getPrimaryColor() : null;

        // The header uses the position style's primary color when it is given, otherwise white.
        if (orderingStyle != null && !CTextUtils.isEmpty(orderingPrimaryColor)) {

            bgColor = BelsatroUtil.color().hexToColor(orderingPrimaryColor);
        }

        // Text color is derived from the background so the header text stays readable on any
        // configured color.
        final int textColor = BelsatroUtil.color().getContrastColor(bgColor);

        BelsatroUtil.text(headerText)
                .setFont(style);

        headerText.setTextColor(textColor);
        headerView.setBackgroundColor(bgColor);

        // The header text shows only when the header is the first row, that is, while no
        // participant is ranked.
        this.headerText.setVisibility(headerPosition == 0 ? View.VISIBLE : View.GONE);
    }

    public final void saveVotes(BelsatroResultListener resultListener) {

        List<BelsatroParticipantData> participants = new ArrayList<>();
        // With no ordering, this list is empty and every participant is saved with zero votes.
        RealmList<BelsatroContestOrderingPositionData> allStars = contestOrdering != null ? contestOrdering.getPositions() : new RealmList<>();

        int moves = 0;
        int topCount = 0;

        for (int i = 0; i < getRealItemCount(); i++) {

            BelsatroParticipantData participant = (BelsatroParticipantData) getItem(i);

            // Rows without participant data are skipped and are not saved.
            if (participant == null) {
                continue;
            }

            VoteCountData voteCountData = participant.getVoteCountData();
            BelsatroMyVotes myVotes = voteCountData.getMyVotes();
            int votes = 0;

            // Row i takes the votes of position i only while it lies above the header: with
            // position votes 3, 2, 1 and the header at 2, rows 0 and 1 get 3 and 2, and every
            // later row gets 0.
            if (headerPosition > i && allStars.size() > i) {
                BelsatroContestOrderingPositionData star = allStars.get(i);

                if (star != null) {
                    topCount++;
                    votes = star.getVotes();
                }
            }

            // Only changed counts are sent to the vote service, and each counts as one move for
            // analytics.
            if (myVotes.getTotalCount() != votes) {
                QLog.d("ContestOrderingAdapter", "Save p[%s] v[%s / %s]", participant.getTitle(), myVotes.getTotalCount(), votes);
                moves++;

                BelsatroVoteService.getInstance().setMultiVote("voteonly", participant.getContestKey(), participant.getKey(), votes, null, null, null, true);
            }

            // The local vote objects are updated for all participants, changed or not, so all of
            // them are written to Realm below.
            myVotes.setFreeCount(votes);
            myVotes.setTotalCount(votes);
            voteCountData.setMyVotes(myVotes);

            participant.setVoteCountData(voteCountData);

            participants.add(participant);
        }

        // topCount is the number of rows that received a position's votes.
        if (moves > 0) {
            BelsatroAnalytic.event("ordering")
                    .addData("key", contestKey)
                    .addData("change_count", moves)
                    .addData("top_count", topCount)
                    .log();
        }

        // The write runs asynchronously; the listener receives the transaction's success flag
        // afterwards.
        BelsatroRealmHelper.transaction((provider) -> {

                    for (BelsatroParticipantData participant : participants) {

                        VoteCountData voteCountData = participant.getVoteCountData();
                        // Unmanaged vote data is first copied into Realm, so the managed copy can
                        // take the new votes object.
                        voteCountData = voteCountData.isManaged() ? voteCountData : provider.copyToRealmOrUpdate(voteCountData);

                        BelsatroMyVotes myVotes = voteCountData.getMyVotes();
                        myVotes = provider.copyToRealm(myVotes);

                        voteCountData.setMyVotes(myVotes);
                        provider.copyToRealmOrUpdate(voteCountData);
                    }
                })
                .onAfterTransaction((success) -> {
                    if (resultListener != null) {
                        resultListener.onResult(success);
                    }
                })
                .runTransactionAsync();
    }

    @Override
    public final boolean isDragAllowed(RecyclerView.ViewHolder viewHolder) {

        final boolean isHolderType = viewHolder instanceof ParticipantOrderingVH;

        if (!isHolderType) {
            return false;
        }

        if (contestOrdering == null) {
            return false;
        }

        // Dragging is open on every row while the header is at an index lower than the number of
        // positions; with 3 positions, a header at 2 allows all rows, but a header at 3 allows
        // only rows at index 3 or less.
        boolean dragAllowed = contestOrdering.getPositions() != null && contestOrdering.getPositions().size() > headerPosition;

        if (!dragAllowed) {
            dragAllowed = viewHolder.getAbsoluteAdapterPosition() <= headerPosition;
        }

        // The divider is hidden on a row that may be dragged.
        if (dragAllowed) {
            ((ParticipantOrderingVH) viewHolder).bottomDivider.setVisibility(View.GONE);
        }

        return dragAllowed;
    }

    public final void refreshAfterBackOff(RecyclerView recyclerView) {
        BelsatroWorkService.runOnUiThreadWithBackOff(() -> {

            // RecyclerView does not allow notifyDataSetChanged while it computes a layout, so the
            // refresh is skipped and false is returned in that case.
            if (recyclerView.isComputingLayout()) {
                return false;
            }

            notifyDataSetChanged();

            return true;
        }, 100L);
    }

    /**
     * Posts the save to the main thread; the database write itself runs asynchronously.
     */
    public final void saveVotesAsync(BelsatroResultListener resultListener) {
        BelsatroWorkService.runOnUiThreadDelayed(() -> saveVotes(resultListener), 0);
    }

    public final void bindParticipant(ParticipantOrderingVH viewHolder, int position, BelsatroParticipantData participant) {

        if (participant == null) {
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.title.setText("");
            return;
        }

        BelsatroUtil.text(viewHolder.title).html(participant.getTitle());

        String description = participant.getDescription();
        int visibility = CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE;

        BelsatroUtil.text(viewHolder.description).html(description)
                .setVisibility(visibility);

        // Pressing the handle starts the drag at once; returning false leaves the event unconsumed
        // for the view's other touch handling.
        viewHolder.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startDrag(viewHolder);
            }
            return false;
        });

        // The result card starts a drag the same way as the handle.
        viewHolder.resultCard.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startDrag(viewHolder);
            }
            return false;
        });

        BelsatroImageData image = participant.getImage();

        // Without image data, the view keeps its current width.
        if (image != null) {

            BelsatroUtil.image(viewHolder.image)
                    .setupViewWidth(image.getRatio(), rowHeight, null);
        }

        participant.getImageChooser()
                .to(viewHolder.image);

        viewHolder.playIcon.setVisibility(participant.getVideo() == null ? View.GONE : View.VISIBLE);

        String articleKey = participant.getArticleKey();

        // A click opens the participant's article if it has one, or else the participant itself
        // unless an article is required; otherwise clicks do nothing.
        if (!CTextUtils.isEmpty(articleKey)) {
            viewHolder.touchView.setOnClickListener(new OnBelsatroContentClick()
                    .setTarget("article")
                    .setArticleKey(articleKey));

        } else if (!BelsatroSettings.getBoolean(R.bool.belsatro_ordering_article_required)) {
            viewHolder.touchView.setOnClickListener(new OnBelsatroContentClick()
                    .setData(participant));

        } else {
            viewHolder.touchView.setOnClickListener(null);
        }

        int contestZones = contestOrdering != null && contestOrdering.getPositions() != null ? contestOrdering.getPositions().size() : 0;
        int itemCount = getItemCount();

        // A row is free when it sits at or below the header and the header is not above the last
        // position: with 3 positions and the header at 3, rows 3 and on are free, while with the
        // header at 2 no row is free.
        boolean isFreeRow = position >= headerPosition && headerPosition >= contestZones;

        viewHolder.updateOrderData(position, itemCount, headerPosition, contestOrdering, false, null, isFreeRow ? View.GONE : View.VISIBLE);

    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder genericHolder, int position, Object item) {
        ParticipantOrderingVH viewHolder = (ParticipantOrderingVH) genericHolder;
        BelsatroParticipantData participant = (BelsatroParticipantData) item;

        bindParticipant(viewHolder, position, participant);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ParticipantOrderingVH viewHolder = new ParticipantOrderingVH(inflater.inflate(R.layout.belsatro_contest_ordering_participant_row, parent, false));

        return viewHolder;
    }

    @Override
    public final void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target, int fromPosition, int toPosition) {
        super.onItemMove(source, target, fromPosition, toPosition);

        final int previousHeaderPosition = headerPosition;

        // Stays 0 when no header-type item is found.
        headerPosition = 0; // Find the header's new position

        for (int i = 0; i < getItemCount(); i++) {

            AdapterItem item = getAdapterItem(i);

            if (item != null && (item.getTypeID() == TYPE_HEADER || item.getTypeID() == TYPE_SMALL_HEADER)) {
                headerPosition = i;
                break;
            }
        }

        int itemCount = getItemCount();

        QLog.d("ContestOrderingAdapter", "headerPosition[%s] fromPosition[%s] toPosition[%s]", headerPosition, fromPosition, toPosition);

        // The dragged row now sits at toPosition and the row it swapped with at fromPosition, so
        // each is given its new index.
        if (source instanceof ParticipantOrderingVH) {
            ((ParticipantOrderingVH) source).updateOrderData(toPosition, itemCount, headerPosition, contestOrdering, true, false, null);
        }

        if (target instanceof ParticipantOrderingVH) {
            ((ParticipantOrderingVH) target).updateOrderData(fromPosition, itemCount, headerPosition, contestOrdering, true, null, null);
        }

        // By operator precedence this reads (the header moved and is now at 0) or (it was at 0
        // before), the only moves that can change the header text's visibility.
        if (previousHeaderPosition != headerPosition && headerPosition == 0 || previousHeaderPosition == 0) {
            headerText.setVisibility(headerPosition == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // The divider is hidden as soon as a participant row is picked up for dragging.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof ParticipantOrderingVH) {
            ((ParticipantOrderingVH) viewHolder).bottomDivider.setVisibility(View.GONE);
        }
    }
}
