/*
 * Lays out a field's child fields in a row or a column inside an inner LinearLayout. update picks
 * the orientation from the field type and the gravity from its style. It then calls bindField once
 * per non-null child with a running slot index, and finally calls removeFrom to drop what an
 * earlier, longer bind left behind. bindField and removeFrom both keep the holder list and the
 * container's children matched index for index, so they must be given the same slot numbers.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

public final class StackVH extends ArticleViewHolder {

    /**
     * The stack_content view inside the item, not the item root. Children are added here, and it
     * is also the central view.
     */
    public final LinearLayout container;
    /**
     * Child holders by slot, matched with container's children at the same index and kept between
     * binds for reuse.
     */
    public final ArrayList<ArticleViewHolder> holders = new ArrayList<>();
    public final ArticleAdapter adapter;


    public StackVH(@NonNull ArticleAdapter adapter, @NonNull View itemView) {
        super(itemView);
        this.adapter = adapter;
        container = itemView.findViewById(R.id.stack_content);
    }

    @NonNull
    @Override
    public View getCentralView() {
        return container;
    }

    @Override
    public void update(@NonNull ArticleFieldData data) {
        // Only the exact type "vertical_stack" stacks children vertically; any other type lays
        // them out horizontally.
        boolean vertical = data.getType().equals("vertical_stack");
        if (vertical) {
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
        }
        BelsatroStyle style = data.getStyle();
        // A field without a style resets the gravity from an earlier bind.
        int gravity = Gravity.NO_GRAVITY;
        if (style != null) {
            gravity = BelsatroUtil.view().getGravity(style);
        }
        container.setGravity(gravity);

        List<ArticleFieldData> fields = data.getFields();
        int position = 0;
        int slot = 0;
        for (; fields != null && position < fields.size(); position++) {
            ArticleFieldData fieldData = fields.get(position);
            if (fieldData != null) {
                bindField(fieldData, slot++);
            }
        }
        // Trims from the number of bound fields. A null field takes no slot, so later fields
        // move down to fill it.
        removeFrom(slot);
    }

    /**
     * Binds one child field into slot position and returns its holder. The slot may be at most
     * holders.size(), because a new holder at a larger index could not be appended in the right
     * place. A cached holder is kept only when it is recyclable and its tag matches the field
     * type; otherwise a new holder replaces it in both the list and the container.
     */
    public ArticleViewHolder bindField(@NonNull ArticleFieldData fieldData, int position) {
        ArticleViewHolder vh = null;
        if (holders.size() > position) {
            vh = holders.get(position);
            Object tag = vh.itemView.getTag(R.string.article_field_type);
            if (!vh.isRecyclable() || tag == null || !tag.toString().equals(fieldData.getType())) {
                vh = null;
            }
        }
        if (vh == null) {
            vh = adapter.createViewHolder(container, ArticleAdapter.getViewType(fieldData));
            vh.itemView.setTag(R.string.article_field_type, fieldData.getType());
            if (holders.size() > position) {
                holders.set(position, vh);
            } else {
                holders.add(vh);
            }
            // Drops the old child view at this index before inserting the new one, so the indexes
            // stay aligned.
            if (container.getChildCount() > position) {
                container.removeViewAt(position);
            }
            container.addView(vh.itemView, position);
        }
        adapter.bindViewHolder(vh, fieldData);
        return vh;
    }

    /**
     * Removes every holder and child view at index position and above. Passing 0 empties the
     * stack.
     */
    public void removeFrom(int position) {
        while (position < holders.size()) {
            holders.remove(position);
        }
        if (position < container.getChildCount()) {
            container.removeViews(position, container.getChildCount() - position);
        }
    }
}
