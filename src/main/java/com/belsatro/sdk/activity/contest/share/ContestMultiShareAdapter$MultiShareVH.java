package com.belsatro.sdk.activity.contest.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;

/**
 * Caches the row's child views, looked up once when the row is inflated, so that binding a
 * recycled row does not search the view tree again.
 */
public class ContestMultiShareAdapter$MultiShareVH extends RecyclerView.ViewHolder {

    ImageView image;
    TextView titleText;
    TextView voteCountText;
    View bottomDivider;

    public ContestMultiShareAdapter$MultiShareVH(@NonNull View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.contest_share_multi_row_image);
        titleText = itemView.findViewById(R.id.contest_share_multi_row_title);
        voteCountText = itemView.findViewById(R.id.contest_share_multi_row_vote_count);
        bottomDivider = itemView.findViewById(R.id.contest_share_multi_row_bottom_divider);
    }
}
