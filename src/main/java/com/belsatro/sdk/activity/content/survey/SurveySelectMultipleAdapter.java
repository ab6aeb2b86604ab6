package com.belsatro.sdk.activity.content.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * The adapter is passed to each row as its MultiSelectListener, so it holds the selection and
 * looks it up by item ID.
 */
public final class SurveySelectMultipleAdapter extends AdvancedAbstractAdapter
{
    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, @Nullable Object data)
    {
        SurveySelectMultipleAdapter$SelectMultipleVH vh = (SurveySelectMultipleAdapter$SelectMultipleVH) holder;
        BelsatroInputValueData valueData = (BelsatroInputValueData) data;
        AdapterItem item = getAdapterItem(position);

        if (item != null)
        {
            String value = item.getID();
            // Selection is reapplied on each bind so a recycled row does not keep another item's
            // highlight.
            boolean isSelected = isSelected(value);
            SurveySelectMultipleAdapter$SelectMultipleVH.setSelectedState(vh, isSelected);
        }

        // When data is null the image and text from the row's previous binding stay.
        if (valueData != null)
        {
            valueData.getImageChooser().to(SurveySelectMultipleAdapter$SelectMultipleVH.getImage(vh));
            SurveySelectMultipleAdapter$SelectMultipleVH.getImageText(vh).setText(valueData.getValue());
        }
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.survey_select_multiple_row, parent, false);

        return new SurveySelectMultipleAdapter$SelectMultipleVH(view, this);
    }
}
