package com.belsatro.sdk.activity.contest;

import android.os.Message;
import android.view.View;

import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;

/**
 * Grid holder of one of my own contest entries. The delete button sends event 13 with the
 * participant key, and the contest screen deletes that entry.
 */
public class MyGigParticipantAdapter$MyParticipantVH extends AbstractImageRecyclerAdapter.ImageViewHolder {

    public MyGigParticipantAdapter$MyParticipantVH(View itemView, AdvancedAbstractAdapter adapter, MultiSelectListener multiSelectListener) {
        super(itemView, adapter, multiSelectListener);
        deleteLayout.setOnClickListener(v -> {
            // message carries the key of a participant to delete
            Message msg = Message.obtain();
            msg.what = 13;
            msg.obj = participantKey;
            BelsatroEventService.getInstance().dispatchEvent(msg);
        });
    }
}
