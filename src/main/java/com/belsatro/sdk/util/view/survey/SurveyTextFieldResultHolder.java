/*
 * Binds a survey text field: updateInput finds the EditText, sets its hint and picks a keyboard
 * input type from the input's type, and a watcher then tracks whether anything has been typed.
 * getAnswer turns the trimmed text into a SurveyAnswerData keyed by survey key plus field ID,
 * adding a parsed number for number fields. onAnswerUpdate writes a stored answer back into the
 * EditText. updateInput must run first, as the other methods use the EditText it looks up.
 */
package com.belsatro.sdk.util.view.survey;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;

/**
 * Holder for a "text", "email", "name", "date" or "number" input; the answer is the typed text,
 * or for "number" the typed whole number.
 */
class SurveyTextFieldResultHolder extends BelsatroSurveyFieldResultHolder {
    private EditText editText;

    public SurveyTextFieldResultHolder(final View fieldLayout, final ArticleFieldData fieldData, final String surveyKey) {
        super(fieldLayout, fieldData, surveyKey);
    }

    @Override
    public void updateInput(View view, final BelsatroInputData inputData) {
        QLog.d(TAG, "field[%s] isIs_required[%s] type[%s]", fieldID, inputData.isRequired(), inputData.getType());

        editText = view.findViewById(R.id.survey_field_edit_text);
        editText.setHint(inputData.getHint());

        // Only "number", "email", "name" and "date" get special keyboards; "text" and any other
        // type fall back to plain text. Switching on a String needs a non-null type.
        switch (inputData.getType()) {
            case "number":
                // Signed, so negative whole numbers can be typed; there is no decimal flag,
                // matching the integer parse in getAnswer.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "email":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "name":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                break;
            case "date":
                editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        // The required indicator follows whether anything has been typed.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace counts as typed here, though getAnswer trims it away.
                updateIsRequiredImage(s.length() != 0);
            }
        });
    }

    @Override
    public void showError(String error) {
        editText.setError(error);
    }

    @Override
    public void hideError() {
        editText.setError(null);
    }

    @Override
    public SurveyAnswerData getAnswer() {
        String text = editText.getText().toString().trim();
        SurveyAnswerData data = new SurveyAnswerData();
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        // The trimmed text is stored for every type, number fields included.
        data.setValueString(text);
        if ("number".equals(fieldType)) {
            // Text that is not a whole number stays Integer.MIN_VALUE, the "not entered" mark.
            try {
                // For example, " 42 " trims to "42" and gives 42, while "4.5" or an empty field
                // gives Integer.MIN_VALUE.
                data.setValueNumber(Integer.parseInt(text));
            } catch (NumberFormatException e) {
                data.setValueNumber(Integer.MIN_VALUE);
            }
        }
        return data;
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        if (answerData == null) {
            return;
        }
        // A number field shows its stored number as text; when there is no number, and for other
        // types, the stored string is shown.
        if ("number".equals(fieldType) && answerData.getValueNumber() != Integer.MIN_VALUE) {
            editText.setText(String.valueOf(answerData.getValueNumber()));
        } else {
            editText.setText(answerData.getValueString());
        }
    }
}
