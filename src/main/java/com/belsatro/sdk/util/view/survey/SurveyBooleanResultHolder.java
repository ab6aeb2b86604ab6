/*
 * Holds a yes/no survey answer shown as either a switch or a checkbox, chosen by the input type.
 * updateInput must run before the other methods, since it finds the label and button they use.
 * Each check change refreshes the required marker, and getAnswer turns the checked state into a
 * SurveyAnswerData keyed by survey and field.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;

class SurveyBooleanResultHolder extends BelsatroSurveyFieldResultHolder {
    private TextView toggleText;
    private CompoundButton compoundButton;

    public SurveyBooleanResultHolder(final View fieldLayout, final ArticleFieldData fieldData, final String surveyKey) {
        super(fieldLayout, fieldData, surveyKey);
    }

    @Override
    public void updateInput(View view, final BelsatroInputData inputData) {
        QLog.d(TAG, "field[%s] isIs_required[%s] type[%s]", fieldID, inputData.isRequired(), inputData.getType());

        switch (inputData.getType()) {
            case "toggle":
                toggleText = view.findViewById(R.id.survey_field_switch_text);
                toggleText.setText(inputData.getHint());
                // The label is looked up in view, but the button is looked up in fieldLayout.
                compoundButton = fieldLayout.findViewById(R.id.survey_field_switch);
                break;
            case "checkbox":
                toggleText = view.findViewById(R.id.survey_field_checkbox_text);
                toggleText.setText(inputData.getHint());
                compoundButton = fieldLayout.findViewById(R.id.survey_field_checkbox);
                break;
        }
        // The required marker follows the checked state, so a checked box counts as answered.
        compoundButton.setOnCheckedChangeListener((compoundButton, b) -> updateIsRequiredImage(b));
    }

    @Override
    public void showError(String error) {
        toggleText.setError(error);
    }

    @Override
    public void hideError() {
        toggleText.setError(null);
    }

    @Override
    public SurveyAnswerData getAnswer() {
        boolean answer = compoundButton.isChecked();
        SurveyAnswerData data = new SurveyAnswerData();
        // The answer key is the survey key followed by the field ID; for example, survey s1 and
        // field f2 give s1f2.
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        data.setValueBoolean(answer);
        return data;
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        // A null answer leaves the current checked state as it is.
        if (answerData == null) {
            return;
        }
        compoundButton.setChecked(answerData.isValueBoolean());
    }
}
