/*
 * Sizes every view the parent image adapter creates to a fixed pixel size, so the header, both
 * loading placeholders and the image cells line up in one row. Each override first lets the
 * superclass build the view. It then changes the existing layout params, or creates new ones if
 * the view has none, before returning the view.
 */
package com.belsatro.sdk.util.view.survey;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;

public class SurveyImageAdapter extends ImageRecyclerAdapter {

    /**
     * Pixel length used for the width of headers and placeholders, and for both the width and the
     * height of image cells.
     */
    private final int size;
    private final int padding;

    public SurveyImageAdapter(int size, int padding) {
        super(null);
        this.size = size;
        this.padding = padding;
    }

    public SurveyImageAdapter(Activity activity, int size, int padding) {
        super(activity, null);
        this.size = size;
        this.padding = padding;
    }

    @Override
    public EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
        EmptyHeaderViewHolder vh = super.onCreateHeaderHolder(parent);
        ViewGroup.LayoutParams params = vh.itemView.getLayoutParams();
        // A header with no params gets size for both sides. Existing params only have their width
        // replaced, so the height set by the superclass is kept.
        if(params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        } else {
            params.width = size;
        }
        vh.itemView.setLayoutParams(params);
        return vh;
    }

    @Override
    public View onCreateLoadingHeader() {
        View view = super.onCreateLoadingHeader();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        } else {
            params.width = size;
        }
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public View onCreateSmallLoadingHeader() {
        View view = super.onCreateSmallLoadingHeader();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        } else {
            params.width = size;
        }
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public AbstractImageRecyclerAdapter.ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        AbstractImageRecyclerAdapter.ImageViewHolder holder = super.onCreateHolder(parent, viewType);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if(params == null) {
            // Image cells get RecyclerView.LayoutParams because they are list items, while the
            // header views use plain ViewGroup.LayoutParams.
            params = new RecyclerView.LayoutParams(size, size);
        }
        else {
            // Unlike the headers, existing params on a cell have both sides forced to size, so
            // cells are square; for example, size 120 gives a 120x120 cell.
            params.width = params.height = size;
        }
        // Padding is applied only on the left and right and sits inside the cell. With size 120
        // and padding 8, the content gets 104 px of width and the full 120 px of height.
        holder.itemView.setPadding(padding, 0, padding, 0);
        holder.itemView.setLayoutParams(params);
        return holder;
    }

}
