/*
 * Binds input-value records into a recycler list whose rows can be toggled on and off. The adapter
 * inflates each row and passes itself to the holder as the multi-select listener. Binding asks the
 * adapter whether the row's item ID is selected and paints the row to match, then gives the row's
 * image view to the item's image chooser and sets the value text. A tap asks the listener whether
 * the toggle may happen, and the row is repainted only when the listener returns true.
 */
package com.belsatro.sdk.activity.content.survey;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public final class SurveySelectMultipleAdapter extends AdvancedAbstractAdapter
{
    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, @Nullable Object data)
    {
        SelectMultipleVH vh = (SelectMultipleVH) holder;
        BelsatroInputValueData valueData = (BelsatroInputValueData) data;
        AdapterItem item = getAdapterItem(position);

        // Selection is looked up by the adapter item's ID, not by the bound data object.
        if (item != null)
        {
            String value = item.getID();
            boolean isSelected = isSelected(value);
            vh.updateSelectedState(isSelected);
        }

        // With null data the image and text are left as the holder last had them.
        if (valueData != null)
        {
            valueData.getImageChooser().to(vh.image);
            vh.imageText.setText(valueData.getValue());
        }
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.survey_select_multiple_row, parent, false);

        // The adapter itself is the listener, so taps report to the same adapter that answers
        // isSelected during binding.
        return new SelectMultipleVH(view, this);
    }

    public static class SelectMultipleVH extends RecyclerView.ViewHolder
    {
        private final BelsatroModifiableImageView image;
        private final TextView imageText;
        /**
         * Mirrors the colours last painted on this row; a click toggles from this value rather
         * than asking the adapter again.
         */
        private boolean isSelected = false;
        private final MultiSelectListener multiSelectListener;
        private final View.OnClickListener onClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The new state is worked out before the listener is asked, and the listener's
                // boolean return decides whether the row repaints; with no listener a tap changes
                // nothing.
                final boolean changeSelectedTo = !isSelected;
                MultiSelectListener listener = multiSelectListener;

                if (listener != null)
                {
                    boolean callListener = listener.onItemSelected(changeSelectedTo, getItemId());

                    if (callListener)
                    {
                        updateSelectedState(changeSelectedTo);
                    }
                }
            }
        };

        public SelectMultipleVH(@NonNull View row,
                                @Nullable MultiSelectListener selectListener)
        {
            super(row);

            multiSelectListener = selectListener;
            image = (BelsatroModifiableImageView) row.findViewById(R.id.select_multiple_row_image);
            imageText = (TextView) row.findViewById(R.id.select_multiple_row_text);
            // Taps are taken on the inner button view, not on the whole row.
            row.findViewById(R.id.select_multiple_row_button).setOnClickListener(onClick);

            image.setImageModifiers(2);
        }

        /**
         * Called on every bind because recycled holders would otherwise keep the previous row's
         * colours. Selected rows get a dark green background and white text. Unselected rows get
         * a white background and light gray text.
         */
        private void updateSelectedState(boolean isSelected)
        {
            this.isSelected = isSelected;

            Context context = itemView.getContext();

            // Both colours start as white and each branch overrides only one of them, which is how
            // selected rows keep white text and unselected rows keep a white background.
            @ColorInt int backgroundColor = Color.WHITE;
            @ColorInt int textColor = Color.WHITE;

            if (isSelected)
            {
                backgroundColor = ContextCompat.getColor(context, R.color.belsatro_green_dark);
            }
            if (!isSelected)
            {
                textColor = ContextCompat.getColor(context, R.color.belsatro_light_gray);
            }

            BelsatroUtil.view(itemView)
                    .changeViewBackgroundColor(true, backgroundColor, null);

            imageText.setTextColor(textColor);
        }
    }
}
