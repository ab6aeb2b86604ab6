/*
 * Binds contest participants into the rows of a poll list. Each row is inflated from the poll
 * participant layout and updated from its participant together with the contest last passed to
 * updateContestStatus. Item storage, the header row and loading rows are inherited from
 * AdvancedAbstractAdapter, which the fragment drives through clear, add, addHeader and setLoading.
 */
package com.belsatro.sdk.util.view.contest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

class BelsatroPollContestParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, BelsatroPollContestParticipantAdapter.SurveyParticipantVH> {
    /**
     * Shared by all rows and null until updateContestStatus is called. The fragment sets it after
     * clearing and before adding participants.
     */
    private BelsatroContestData contestData;

    public void updateContestStatus(BelsatroContestData contestData) {
        this.contestData = contestData;
    }

    @Override
    public void onBindRowHolder(SurveyParticipantVH holder, int position, BelsatroParticipantData data) {
        // Every bind passes the same contest object, so each row reflects the contest from the
        // most recent load.
        holder.participantView.updateNoLoad(contestData, data, "poll_text");
    }

    @Override
    public SurveyParticipantVH onCreateHolder(ViewGroup parent, int viewType) {
        return new SurveyParticipantVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_poll_contest_participant_row, parent, false));
    }

    public static class SurveyParticipantVH extends RecyclerView.ViewHolder {
        private final BelsatroParticipantView participantView;

        /**
         * The participant view is looked up once per holder and kept, so binding needs no further
         * searches.
         */
        public SurveyParticipantVH(View itemView) {
            super(itemView);
            participantView = itemView.findViewById(R.id.belsatro_poll_contest_participant_row_participant_view);
        }
    }

}
