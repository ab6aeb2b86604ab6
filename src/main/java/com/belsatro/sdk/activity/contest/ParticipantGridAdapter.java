/*
 * Grid adapter for contest participants. Rows inflate image_grid_row into a
 * MyGigParticipantAdapter$MyParticipantVH holder, and the header cell is sized as a square of
 * grid_image_height. Binding stores the participant and image keys on the holder, shows its delete
 * layout, wires a content click and loads the participant image through its ImageChooser.
 */
package com.belsatro.sdk.activity.contest;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;

public final class ParticipantGridAdapter extends AdvancedAbstractAdapter {

    public ParticipantGridAdapter(BelsatroBaseActivity activity) {
        super(activity);
        setHasStableIds(true);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The holder receives this adapter and a null third argument.
        return new MyGigParticipantAdapter$MyParticipantVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_row, parent, false), this, null);
    }

    @Override
    public final EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
        EmptyHeaderViewHolder holder = super.onCreateHeaderHolder(parent);
        Resources context = BelsatroSettings.getContext().getResources();
        // Width and height both use grid_image_height, so the header occupies one square grid
        // cell.
        final ViewGroup.LayoutParams parentLP = new ViewGroup.LayoutParams(context.getDimensionPixelSize(R.dimen.grid_image_height),context.getDimensionPixelSize(R.dimen.grid_image_height));
        holder.layout.setLayoutParams(parentLP);

        return holder;
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int pos, Object object) {
        // The cast works only for holders made by onCreateHolder above.
        AbstractImageRecyclerAdapter.ImageViewHolder vh = (MyGigParticipantAdapter$MyParticipantVH) holder;
        BelsatroParticipantData data = (BelsatroParticipantData) object;
        // A null item leaves a recycled holder showing its previous participant.
        if (data != null) {
            vh.participantKey = data.getKey();
            vh.imageID = data.getImageKey();
            // Every bound participant row shows the delete layout.
            vh.deleteLayout.setVisibility(View.VISIBLE);

            // A tap on the image hands the participant data to OnBelsatroContentClick.
            vh.imageButton.setOnClickListener(new OnBelsatroContentClick().setData(data));
            String title = data.getTitle();

            // An empty title hides the caption instead of leaving a blank text view.
            vh.imageText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            vh.imageText.setText(title);

            ImageChooser chooser = data.getImageChooser();
            // The enter animation is set on the chooser before it loads into the image view.
            chooser.setEnterAnimation(vh.enterAnimation);
            chooser.to(vh.image);
        }
    }
}
