package com.belsatro.sdk.util.location;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.web.request.location.FetchSingleCity;
import com.belsatro.sdk.service.web.request.location.SearchCityRequest;
import com.belsatro.sdk.util.CTextUtils;

import io.realm.Case;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * City field: typed text is searched on the geo API and the found cities are offered in a drop
 * down. Only a city picked from the list (or set with setSelectedCity) is selected; typing after
 * that clears the selection.
 */
public class CitySearchView extends FrameLayout {

    private final AutoCompleteTextView autoCompleteText;
    private final CityAdapter adapter;

    @Nullable
    private BelsatroCityLocationData selectedCity;

    public CitySearchView(@NonNull Context context) {
        this(context, null);
    }

    public CitySearchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        adapter = new CityAdapter(context);

        autoCompleteText = new AutoCompleteTextView(context);
        autoCompleteText.setSingleLine(true);
        autoCompleteText.setAdapter(adapter);
        autoCompleteText.setOnItemClickListener((parent, view, position, id) -> selectedCity = adapter.getItem(position));
        autoCompleteText.addTextChangedListener(searchWatcher);
        addView(autoCompleteText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public AutoCompleteTextView getAutoCompleteText() {
        return autoCompleteText;
    }

    @Nullable
    public BelsatroCityLocationData getSelectedCity() {
        return selectedCity;
    }

    /**
     * Shows the city as the selection. A city known only by its uuid is fetched for its name.
     */
    public void setSelectedCity(BelsatroCityLocationData city) {
        selectedCity = city;
        autoCompleteText.setText(city.getName(), false);

        if (CTextUtils.isEmpty(city.getName()) && !CTextUtils.isEmpty(city.getUuid())) {
            String uuid = city.getUuid();
            new FetchSingleCity(uuid)
                    .setOnSuccessListener(() -> BelsatroRealmHelper.read(realm -> {
                        BelsatroCityLocationData data = realm.where(BelsatroCityLocationData.class).equalTo("uuid", uuid).findFirst();
                        return data != null ? realm.copyFromRealm(data) : null;
                    }).onResult(data -> {
                        // Only while the user has not changed the city in the meantime.
                        if (data != null && selectedCity == city) {
                            setSelectedCity(data);
                        }
                    }).runTransactionAsync())
                    .runRequest();
        }
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (selectedCity != null && text.equals(Objects.toString(selectedCity.getName(), ""))) return;

            // Typed text is no city, until one is picked from the list.
            selectedCity = null;

            if (autoCompleteText.isPerformingCompletion() || text.trim().length() < autoCompleteText.getThreshold()) return;

            new SearchCityRequest(text.trim())
                    .setOnSuccessListener(() -> showCities(text))
                    .runRequest();
        }
    };

    /**
     * Lists the stored cities whose name holds the text, unless the text has changed meanwhile.
     */
    private void showCities(String text) {
        BelsatroRealmHelper.read(realm -> realm.copyFromRealm(realm.where(BelsatroCityLocationData.class)
                .contains("name", text.trim(), Case.INSENSITIVE)
                .findAll()
        )).onResult(cities -> {
            if (!TextUtils.equals(text, autoCompleteText.getText().toString())) return;

            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(cities);
            adapter.notifyDataSetChanged();
        }).runTransactionAsync();
    }

    /**
     * Rows show the city with its state and country; a pick puts the city name in the field. The
     * list is the search result, so the filter passes it through as it is.
     */
    private static class CityAdapter extends ArrayAdapter<BelsatroCityLocationData> {

        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((BelsatroCityLocationData) resultValue).getName();
            }
        };

        CityAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            BelsatroCityLocationData city = getItem(position);
            List<String> names = new ArrayList<>();
            names.add(city.getName());
            if (!CTextUtils.isEmpty(city.getStateName())) names.add(city.getStateName());
            if (!CTextUtils.isEmpty(city.getCountryName())) names.add(city.getCountryName());
            view.setText(TextUtils.join(", ", names));
            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
