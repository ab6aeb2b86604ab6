/*
 * Adapts a list of contest participants to RecyclerView rows, each drawn either as a grid cell or
 * as a full-width result row according to its view type. Items are stored by participant key
 * through the base adapter, and each participant view is bound with the contest data the adapter
 * keeps. updateContent() clears and re-adds the whole list; adding an item also tracks the highest
 * vote count, which clear() resets.
 */
package com.belsatro.sdk.util.view.contest;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * <h1>Contest Participant Adapter</h1>
 * Recycler view adapter to display list of participants in a contest. The list type
 * can have parameter: <b>ContestParticipantListType</b> and this will affect the layout of the list.
 */

public class ContestParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, RecyclerView.ViewHolder> {

    /**
     * Restricts view type values to GRID_ROW and LIST_ROW in annotated code.
     */
    @IntDef({GRID_ROW, LIST_ROW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContestParticipantListType {}

    /**
     * Holds one grid cell. The inflated layout must contain the participant view id, because the
     * constructor calls the view directly.
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private final BelsatroParticipantView participantView;
        public ParticipantViewHolder(View itemView) {
            super(itemView);
            participantView = itemView.findViewById(R.id.contest_participant_grid_view_holder_participant_view);
            participantView.setLoadingSpinnerEnabled(false);
        }
    }

    /**
     * Holds one result row; the same layout requirement applies with the result view id.
     */
    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        private final BelsatroParticipantView participantView;
        public ResultViewHolder(View itemView) {
            super(itemView);
            participantView = itemView.findViewById(R.id.contest_participant_result_view_holder_participant_view);
            participantView.setLoadingSpinnerEnabled(false);
        }
    }

    private BelsatroContestData contestData;
    private String contestKey;
    private static final float GRID_PARTICIPANT_ASPECT_RATIO = 0.75f;

    public static final int GRID_ROW = 0;
    public static final int LIST_ROW = 1;

    // Highest total vote count among the added participants.
    private long maxVotes = 0;

    public ContestParticipantAdapter() {
        super();
    }

    private void onBindGridRow(ParticipantViewHolder holder, int position, BelsatroParticipantData data) {
        if (data == null) return;

        String runningNumber = data.getNumberString();
        if (TextUtils.isEmpty(runningNumber)) {
            // Fallback used when the participant has no number. For example, position 3 with one
            // header and no loading row gives 3 + 1 + 0 - 1 = 3.
            runningNumber = String.valueOf(position + 1 + (isLoading() ? 1 : 0) - getHeaderCount());
        }

        holder.participantView.setAspectRatio(GRID_PARTICIPANT_ASPECT_RATIO);
        holder.participantView.setRunningNumber(runningNumber);
        // Binds with the adapter's current contest data, which stays null until updateContest() is
        // called.
        holder.participantView.updateNoLoad(contestData, data, "default");
    }

    private void onBindResultRow(ResultViewHolder holder, int position, BelsatroParticipantData data) {
        if (data == null) return;

        String runningNumber = data.getNumberString();
        if (TextUtils.isEmpty(runningNumber)) {
            // Uses the same fallback numbering as grid rows.
            runningNumber = String.valueOf(position + 1 + (isLoading() ? 1 : 0) - getHeaderCount());
        }

        holder.participantView.setRunningNumber(runningNumber);
        holder.participantView.updateNoLoad(contestData, data, "result");
    }

    public void add (BelsatroParticipantData item) {
        // Passes view type 0, so maxVotes is always considered. Only -1 skips that.
        add(item, 0);
    }

    @Override
    public void clear() {
        // Reset before clearing so the maximum is recomputed from the items added next.
        maxVotes = 0;
        super.clear();
    }

    @Override
    public int getColumnSize(int position) {
        // A LIST_ROW returns 10000 instead of the base column size.
        return getItemViewType(position) == LIST_ROW ? 10000 : super.getColumnSize(position);
    }

    public String getContestKey() {
        return contestKey;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The view type decides the holder class. onBindRowHolder casts using the same value, so
        // the two must stay in step.
        if (viewType == LIST_ROW) {  // result layout
            viewHolder = new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contest_participant_result_row, parent, false));
        } else {  // grid layout
            viewHolder = new ParticipantViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contest_participant_grid_row, parent, false));
        }
        return viewHolder;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    /**
     * Replaces all items. The list and its items must be non-null, since add reads each item's
     * vote count data.
     */
    public void updateContent(List<BelsatroParticipantData> participantDataList) {
        clear();
        for (BelsatroParticipantData data : participantDataList) {
            add(data);
        }
    }

    /**
     * The data must be non-null, and its key becomes the adapter's contest key.
     */
    public void updateContest(BelsatroContestData data) {
        this.contestData = data;
        setContestKey(data.getKey());
    }

    public void add (BelsatroParticipantData item, int viewType) {
        // The item's vote count data must be present. A viewType of -1 leaves maxVotes unchanged,
        // and the item is stored under its participant key.
        long totalVoteCount = item.getVoteCountData().getTotalVoteCount();
        if (viewType != -1 && this.maxVotes < totalVoteCount) {
            this.maxVotes = totalVoteCount;
        }
        add(item.getKey(), item, viewType);
    }

    @Override
    public void onBindRowHolder (RecyclerView.ViewHolder holder, int position, BelsatroParticipantData data) {
        // Binds from getItem(position) rather than the passed data, and skips items that are null
        // or not valid, which leaves the row's previous content in place.
        BelsatroParticipantData item = getItem(position);
        if (item != null && item.isValid()) {
            if (holder.getItemViewType() == LIST_ROW) {
                onBindResultRow((ResultViewHolder)holder, position, item);
            } else {
                onBindGridRow((ParticipantViewHolder)holder, position, item);
            }
        }
    }

}
