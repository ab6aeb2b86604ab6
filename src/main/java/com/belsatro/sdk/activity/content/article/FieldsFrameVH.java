/*
 * Lays out a field's child fields as layered views in one FrameLayout, which draws its children on
 * top of each other. update walks the non-null child fields in order, giving each its own slot. It
 * reuses the holder already in that slot when it can, or else creates one through the adapter and
 * swaps it into both the holder list and the container. Each holder is then bound and sized, and
 * any slots left over from an earlier, longer bind are removed.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the rule that holders.get(i) owns container child i. Every insert, replace and trim below
 * changes both at the same index.
 */
public final class FieldsFrameVH extends ArticleViewHolder {

    /**
     * Builds the view holder for each child field and binds it, so nested fields reuse the
     * adapter's type mapping.
     */
    public final ArticleAdapter adapter;
    /**
     * The item view itself, so child views are added directly to the holder's root.
     */
    public final FrameLayout container;
    /**
     * Cached child holders by slot, kept between binds so that unchanged field types keep their
     * views.
     */
    public final ArrayList<ArticleViewHolder> holders = new ArrayList<>();


    public FieldsFrameVH(@NonNull ArticleAdapter adapter, @NonNull FrameLayout itemView) {
        super(itemView);
        this.adapter = adapter;
        this.container = itemView;
    }

    @NonNull
    @Override
    public View getCentralView() {
        // The whole frame counts as the central view, because it has no inner content view.
        return itemView;
    }

    @Override
    public void update(@NonNull ArticleFieldData data) {
        List<ArticleFieldData> fields = data.getFields();
        int position = 0;
        int slot = 0;
        // A null field list is handled like an empty one, so the loop is skipped and the trim
        // below removes everything.
        for (; fields != null && position < fields.size(); position++) {
            ArticleFieldData fieldData = fields.get(position);
            if (fieldData != null) {
                ArticleViewHolder vh = null;
                // A cached holder is reused only if it is recyclable and was tagged with the same
                // field type. For example, a slot holding a "text" holder that now gets an "image"
                // field is rebuilt.
                if (holders.size() > slot) {
                    vh = holders.get(slot);
                    Object tag = vh.itemView.getTag(R.string.article_field_type);
                    if (!vh.isRecyclable() || tag == null || !tag.toString().equals(fieldData.getType())) {
                        vh = null;
                    }
                }
                if (vh == null) {
                    vh = adapter.createViewHolder(container, ArticleAdapter.getViewType(fieldData));
                    vh.itemView.setTag(R.string.article_field_type, fieldData.getType());
                    // Replaces at the slot when one exists; otherwise the slot equals the list
                    // size, so appending puts it at the right index.
                    if (holders.size() > slot) {
                        holders.set(slot, vh);
                    } else {
                        holders.add(vh);
                    }
                    // Removes the old child at the slot before inserting, so the child count
                    // matches the holder count.
                    if (container.getChildCount() > slot) {
                        container.removeViewAt(slot);
                    }
                    container.addView(vh.itemView, slot);
                }
                adapter.bindViewHolder(vh, fieldData);
                // Sizes each child from its own style, falling back to wrap content in both
                // directions.
                BelsatroUtil.view(vh.itemView).setViewSize(fieldData.getStyle(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                slot++;
            }
        }

        // Drops every holder and child view past the last bound field. A null field takes no slot.
        // With no fields, both are cleared completely.
        while (slot < holders.size()) {
            holders.remove(slot);
        }
        if (slot < container.getChildCount()) {
            container.removeViews(slot, container.getChildCount() - slot);
        }
    }
}
