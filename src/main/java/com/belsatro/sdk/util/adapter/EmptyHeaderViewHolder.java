package com.belsatro.sdk.util.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a header or loading row: an empty container the row's view is put into on bind.
 */
public class EmptyHeaderViewHolder extends RecyclerView.ViewHolder {

    public final ViewGroup layout;

    public EmptyHeaderViewHolder(@NonNull ViewGroup layout) {
        super(layout);
        this.layout = layout;
    }
}
