/*
 * Turns a contest's participants into a short ranked list of share rows. updateTopParticipants,
 * usually run off the main thread through loadTopParticipantsAsync, picks the row style and
 * ordering positions, sorts the participants by their own vote total, and hands the leading slice
 * to the UI thread, where the rows are rebuilt and the adapter refreshed. onBindRowHolder then
 * reads the shared style and positions fields to colour each row and to swap the vote count for a
 * position title. The style and positions are handed to the UI thread before the rows, so binding
 * sees them once new rows arrive.
 */
package com.belsatro.sdk.activity.contest.share;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.Collections;
import java.util.List;

public final class ContestMultiShareAdapter extends AdvancedAbstractAdapter {

    /**
     * Fixed row height in pixels, read once from resources; binding uses it to size each row image
     * and to set the decode sample size.
     */
    public final int rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_multi_share_row_height);
    /**
     * Row style and ordering positions are written only inside the UI-thread task below and read
     * while binding; positions keeps its earlier value when a later contest has no ordering.
     */
    public BelsatroStyle style;
    public RealmList<BelsatroContestOrderingPositionData> positions;

    /**
     * The contest's config must be non-null whenever contestData is, since it is read without a
     * check. The passed list is sorted in place, so the caller also sees the new order.
     */
    public final void updateTopParticipants(BelsatroContestData contestData, @Nullable List<BelsatroParticipantData> contestParticipants) {

        if(contestData != null) {

            BelsatroStyle contestStyle = contestData.getStyle();

            BelsatroContestOrderingData orderingData = contestData.getContestConfig().getOrdering();
            BelsatroStyle positionStyle = orderingData != null ? orderingData.getPositionStyle() : null;
            RealmList<BelsatroContestOrderingPositionData> orderingPositions = orderingData != null ? orderingData.getPositions() : null;
            // Fields read by bind change only on the UI thread.
            BelsatroWorkService.runOnUiThread(()->{
                // The ordering's position style wins over the contest's own style; with neither,
                // style becomes null and rows fall back to white and black.
                style = positionStyle != null ? positionStyle : contestStyle;
                if(orderingData != null) {
                    positions = orderingPositions;
                }
            });
        }

        // limit comes from shareTopX, and a negative value means every participant, e.g. shareTopX
        // -1 with 7 participants gives 7; a null contest leaves 0, so nothing is shown.
        int limit = 0;
        if(contestData != null) {
            limit = contestData.getContestConfig().getShareTopX();
            if(limit < 0) {
                limit = contestParticipants == null ? 0 : contestParticipants.size();
            }
        }

        // Returning here leaves the existing rows untouched rather than clearing them.
        if(contestParticipants == null || limit <= 0) {
            return;
        }

        { // Sort by own vote count, highest first, then by position
            // Ties on vote count fall back to ascending position, e.g. C with 12 votes, B with 10
            // at position 1 and A with 10 at position 2 sort as C, B, A. Every participant must
            // have vote count data.
            Collections.sort(contestParticipants, (p1, p2) -> {

                VoteCountData p1VoteCountData = p1.getVoteCountData();
                VoteCountData p2VoteCountData = p2.getVoteCountData();

                int cmp = Integer.compare(p2VoteCountData.getMyVotes().getTotalCount(), p1VoteCountData.getMyVotes().getTotalCount());

                if(cmp == 0) {
                    cmp = Integer.compare(p1VoteCountData.getPosition(), p2VoteCountData.getPosition());
                }

                return cmp;
            });
        }

        // subList is a view of the sorted list, capped at its size, so a limit of 5 over 3
        // participants yields 3 rows; the list must not change structurally before the UI task
        // below reads it.
        List<BelsatroParticipantData> subList = contestParticipants
                .subList(0, Math.min(limit, contestParticipants.size()));
        final int count = limit;
        BelsatroWorkService.runOnUiThread(()->{
            // The whole row set is replaced, each row keyed by its participant key, and one full
            // refresh follows.
            clear();
            for(BelsatroParticipantData data : subList) {
                // Rows are added up to the limit.
                if(getItemCount() < count) {
                    add(data.getKey(), data);
                }
            }
            notifyDataSetChanged();
        });
    }

    public final void loadTopParticipantsAsync(BelsatroContestData contestData, @Nullable List<BelsatroParticipantData> contestParticipants) {
        BelsatroWorkService.execute(()-> updateTopParticipants(contestData, contestParticipants));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.belsatro_contest_share_multi_participant_row, parent, false);
        return new MultiShareVH(v);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, @Nullable Object data) {

        MultiShareVH h = (MultiShareVH) holder;
        BelsatroParticipantData p = (BelsatroParticipantData) data;

        if(p != null) {

            // The participant's own vote total decides whether the row's content is shown at all,
            // as set at the end of this method.
            int votes = p.getVoteCountData().getMyVotes().getTotalCount();
            BelsatroImageData imageData = p.getImage();
            if(imageData != null) {
                // The image view's width is set from the image ratio at the fixed row height, so
                // every row keeps the same height.
                BelsatroUtil.image(h.image).setupViewWidth(imageData.getRatio(), rowHeight, null);
            }

            p.getImageChooser()
                    .sampleSize(rowHeight * 2)
                    .to(h.image);

            BelsatroStyle style = this.style;
            int bgColor = Color.WHITE;
            int textColor = Color.BLACK;
            int dividerColor = Color.BLACK;
            String textFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
            String votesText = String.valueOf(votes);

            if(style != null) {

                // With ordering positions, the first three rows use the primary background and
                // secondary divider and the rest swap the two, e.g. row index 2 is primary and
                // index 3 secondary. Without positions, the divider stays black and the background
                // comes from the style's bg colour.
                if(positions != null) {
                    if(position < 3) {
                        bgColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), Color.WHITE);
                        dividerColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), Color.WHITE);
                    } else {
                        bgColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), Color.WHITE);
                        dividerColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), Color.WHITE);
                    }
                } else {
                    bgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), Color.WHITE);
                }

                textColor = BelsatroUtil.color().hexToColor(style.getTextColor(), Color.BLACK);

                if(!CTextUtils.isEmpty(style.getFontKey())) {
                    textFont = style.getFontKey();
                }
            }

            // A non-empty title at this index replaces the vote number, so rows beyond the
            // positions list, or rows with blank titles, keep showing the count.
            if(positions != null && positions.size() > position) {
                String text = positions.get(position).getTitle();
                if(!CTextUtils.isEmpty(text)) {
                    votesText = text;
                }
            }

            h.itemView.setBackgroundColor(bgColor);
            h.bottomDivider.setBackgroundColor(dividerColor);

            BelsatroUtil.text(h.titleText)
                    .setFont(textFont)
                    .setTextColor(textColor)
                    .html(p.getTitle());

            BelsatroUtil.text(h.voteCountText)
                    .setFont(textFont)
                    .setTextColor(textColor)
                    .html(votesText);

            // Rows with zero or negative own votes keep their background and divider but hide the
            // image, title and count.
            boolean noVotes = votes <= 0;
            h.image.setVisibility(noVotes ? View.GONE : View.VISIBLE);
            h.titleText.setVisibility(noVotes ? View.GONE : View.VISIBLE);
            h.voteCountText.setVisibility(noVotes ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Holds the four row views, looked up once when the row is inflated so binding needs no
     * further lookups.
     */
    public static class MultiShareVH extends RecyclerView.ViewHolder {

        ImageView image;
        TextView titleText;
        TextView voteCountText;
        View bottomDivider;

        public MultiShareVH(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.contest_share_multi_row_image);
            titleText = itemView.findViewById(R.id.contest_share_multi_row_title);
            voteCountText = itemView.findViewById(R.id.contest_share_multi_row_vote_count);
            bottomDivider = itemView.findViewById(R.id.contest_share_multi_row_bottom_divider);
        }
    }
}
