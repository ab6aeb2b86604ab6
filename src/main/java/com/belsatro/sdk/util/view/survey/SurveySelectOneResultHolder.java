/*
 * A single-choice dropdown survey field built on a Spinner whose options come from the input data.
 * The answer holds the ID of the selected option as its only value. updateInput must run before
 * getAnswer or onAnswerUpdate, because it creates the spinner and adapter those methods use.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.survey.SurveyFieldValueAdapter;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;

import io.realm.RealmList;

class SurveySelectOneResultHolder extends BelsatroSurveyFieldResultHolder {

    private Spinner spinner;
    private SurveyFieldValueAdapter adapter;

    public SurveySelectOneResultHolder(View itemView, ArticleFieldData field, String surveyID) {
        super(itemView, field, surveyID);
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);

        // Values are set only when the adapter returns an item for the selected position;
        // otherwise the answer keeps the values a new SurveyAnswerData starts with.
        int selected = spinner.getSelectedItemPosition();
        BelsatroInputValueData valueData = adapter.getItem(selected);
        if(valueData != null) {
            RealmList<String> values = new RealmList<>();
            values.add(0, valueData.getId());
            data.setValues(values);
        }
        return data;
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        if(answerData == null) {
            return;
        }
        RealmList<String> values = answerData.getValues();
        // Restores the selection only when exactly one value is stored. It searches the options in
        // order and selects the first one whose ID matches; with zero or several values the
        // spinner is left unchanged.
        if(values.size() == 1) {
            String value = values.get(0);
            if(value != null) {
                for(int x = 0; x < adapter.getCount(); x++) {
                    BelsatroInputValueData data = adapter.getItem(x);
                    if(data != null && data.getId().equals(value)) {
                        spinner.setSelection(x);
                        return;
                    }
                }
            }
        }
    }

    /**
     * This field type shows no error text.
     */
    @Override
    public void showError(String error) {
    }

    @Override
    public void updateInput(View root, BelsatroInputData inputData) {
        this.spinner = root.findViewById(R.id.survey_field_multi_select_spinner);
        this.adapter = new SurveyFieldValueAdapter(root.getContext());
        // Options are added in input order, so adapter positions match the spinner positions used
        // by getAnswer and onAnswerUpdate.
        this.adapter.addAll(inputData.getValues());
        this.adapter.notifyDataSetChanged();
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection event marks the required marker as filled, and nothing here ever
                // sets it back to unfilled.
                updateIsRequiredImage(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
