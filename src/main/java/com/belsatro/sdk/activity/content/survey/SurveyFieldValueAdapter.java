/*
 * Adapts input-value records for a spinner: the closed spinner and each drop-down entry use one
 * row layout that shows the item's value text. getDropDownView builds its row through getView and
 * then changes only the divider.
 */
package com.belsatro.sdk.activity.content.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;

/**
 * Spinner-style adapter that shows each item by its value text.
 */
public final class SurveyFieldValueAdapter extends ArrayAdapter<BelsatroInputValueData>
{
    public SurveyFieldValueAdapter(Context context)
    {
        super(context, R.layout.survey_field_value_row);
    }

    @Override
    public final View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // getView always hides the divider, so it must run first; making the divider visible
        // afterwards is the only thing that sets drop-down rows apart from the selected-item view.
        View view = getView(position, convertView, parent);
        View divider = view.findViewById(R.id.survey_field_value_row_divider);
        divider.setVisibility(View.VISIBLE);
        return view;
    }

    @NonNull
    @Override
    public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.survey_field_value_row, parent, false);
        }

        // Reset on every call because a recycled row may last have been shown as a drop-down row
        // with its divider visible.
        View divider = convertView.findViewById(R.id.survey_field_value_row_divider);
        divider.setVisibility(View.GONE);

        BelsatroInputValueData data = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.survey_field_value_row_text);
        textView.setText(data.getValue());

        return convertView;
    }
}
