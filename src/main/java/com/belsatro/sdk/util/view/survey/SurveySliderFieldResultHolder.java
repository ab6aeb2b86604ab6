/*
 * Binds a survey slider field: updateInput finds the hint text and SeekBar in the field layout and
 * sets the range, and from then on the SeekBar position is the field's numeric answer. getAnswer
 * reads the current progress into a SurveyAnswerData keyed by survey key plus field ID, and
 * onAnswerUpdate moves the slider to a stored answer. updateInput must run before the other
 * methods, since they use the views it looks up.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;

/**
 * Holder for a "slider" input; the answer is the slider position, from 0 to the input's max.
 */
class SurveySliderFieldResultHolder extends BelsatroSurveyFieldResultHolder {
    private TextView sliderText;
    private SeekBar seekBar;

    public SurveySliderFieldResultHolder(final View fieldLayout, final ArticleFieldData fieldData, final String surveyKey) {
        super(fieldLayout, fieldData, surveyKey);
    }

    @Override
    public void updateInput(View view, final BelsatroInputData inputData) {
        QLog.d(TAG, "field[%s] isIs_required[%s] type[%s]", fieldID, inputData.isRequired(), inputData.getType());

        sliderText = view.findViewById(R.id.survey_field_slider_text);
        // Errors are shown on this hint text, because a SeekBar has no error display of its own.
        sliderText.setText(inputData.getHint());
        seekBar = view.findViewById(R.id.survey_field_slider_seek_bar);
        // Without a max the SeekBar keeps its own default range.
        if (inputData.getMax() > 0) {
            seekBar.setMax(inputData.getMax());
        }
        // Moving the slider fills the field.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Any change, whether by the user or by setProgress from onAnswerUpdate, marks the
                // field as filled; the flag passed is always true.
                updateIsRequiredImage(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    @Override
    public void showError(String error) {
        sliderText.setError(error);
    }

    @Override
    public void hideError() {
        sliderText.setError(null);
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        // The key is a plain concatenation, e.g. survey "s1" and field "f2" give "s1f2".
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        data.setValueNumber(seekBar.getProgress());
        return data;
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        // Integer.MIN_VALUE marks a stored answer with no number; the slider then keeps its
        // current position.
        if (answerData == null || answerData.getValueNumber() == Integer.MIN_VALUE) {
            return;
        }
        seekBar.setProgress(answerData.getValueNumber());
    }
}
