package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

import java.util.function.BooleanSupplier;

/**
 * Pages of a participant pager: one full-size participant image per page. A tap on a page toggles
 * the screen's overlays.
 */
public class ParticipantPagerAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, ParticipantPagerAdapter.ParticipantPageVH> {

    /**
     * Whether the screen's overlays are shown; kept in step with what overlayToggle returns.
     */
    public boolean overlaysVisible = true;
    /**
     * Toggles the overlays and returns their new visibility.
     */
    public BooleanSupplier overlayToggle;

    public ParticipantPagerAdapter() {
        super();
    }

    @Override
    public ParticipantPageVH onCreateHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        // ViewPager2 requires pages that fill the pager.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ParticipantPageVH(image);
    }

    @Override
    public void onBindRowHolder(ParticipantPageVH holder, int position, BelsatroParticipantData participant) {
        holder.image.setImageDrawable(null);
        holder.image.setOnClickListener(v -> {
            if (overlayToggle != null) {
                overlaysVisible = overlayToggle.getAsBoolean();
            }
        });
        if (participant != null) {
            participant.getImageChooser().to(holder.image);
        }
    }

    public static class ParticipantPageVH extends RecyclerView.ViewHolder {

        public final ImageView image;

        public ParticipantPageVH(@NonNull ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
