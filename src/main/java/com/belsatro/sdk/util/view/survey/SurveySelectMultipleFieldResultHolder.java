/*
 * A multiple-choice survey field. The options are shown in a horizontal
 * SurveySelectMultipleAdapter, and the answer is the list of IDs of the selected options.
 * updateInput must run first, because it creates the adapter and finds the error view that the
 * other methods use. Each selection change and each restored answer refreshes the required marker
 * from whether anything is selected.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.survey.SurveySelectMultipleAdapter;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;

import io.realm.RealmList;

import java.util.Set;

class SurveySelectMultipleFieldResultHolder extends BelsatroSurveyFieldResultHolder {

    private SurveySelectMultipleAdapter adapter;
    private TextView errorHolder;

    public SurveySelectMultipleFieldResultHolder(View itemView, ArticleFieldData field, String surveyID) {
        super(itemView, field, surveyID);
    }

    private RealmList<String> getValues() {
        RealmList<String> list = new RealmList<>();
        // getSelected is cast to a Set, so the order of the IDs follows the set's iteration order.
        for(BelsatroInputValueData data : (Set<BelsatroInputValueData>) adapter.getSelected()) {
            list.add(data.getId());
        }
        return list;
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        data.setValues(getValues());
        return data;
    }

    @Override
    public void hideError() {
        errorHolder.setError(null);
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        if(answerData == null) {
            return;
        }
        // Each stored ID is mapped to the adapter's item ID and marked as selected. Afterwards the
        // required marker reflects whether any option ended up selected.
        for(String valueStringID : answerData.getValues()) {
            long itemID = adapter.getItemIdForStringId(valueStringID);
            adapter.onItemSelected(true, itemID);
        }
        updateIsRequiredImage(!adapter.getSelected().isEmpty());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError(String error) {
        // Errors use TextView.setError; hideError passes null to clear the error.
        errorHolder.setError(error);
    }

    @Override
    public void updateInput(View root, BelsatroInputData inputData) {
        this.adapter = new SurveySelectMultipleAdapter();
        for(BelsatroInputValueData value : inputData.getValues()) {
            adapter.add(value.getId(), value);
        }
        // A max of 0 or more becomes the selection limit; a negative max passes null instead.
        if(inputData.getMax() >= 0) {
            adapter.setMaxSelectCount(inputData.getMax());
        } else {
            adapter.setMaxSelectCount(null);
        }
        RecyclerView recycler = root.findViewById(R.id.survey_field_select_multiple_recycler);
        errorHolder = root.findViewById(R.id.survey_text_error_field);

        recycler.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Runs on every select or deselect and refreshes the required marker from the current
        // selection.
        adapter.setSelectListener((isSelected, stringID) -> {
            updateIsRequiredImage(!adapter.getSelected().isEmpty());
            return true;
        });
        recycler.setAdapter(adapter);
    }

}
