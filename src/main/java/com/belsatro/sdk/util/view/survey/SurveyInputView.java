/*
 * A single survey field on screen. It inflates the layout that matches the field's input type and
 * hands the work to a result holder made for that type. update must be called with a field before
 * the other methods are of use. getAnswer both builds the answer from the holder and saves it to
 * Realm asynchronously. isInputFilledCorrectly checks that answer against rules for its type and
 * shows any error through the holder.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class SurveyInputView extends FrameLayout {

    private static final String TAG = "SurveyInputView";

    /**
     * Set only by update, when the input type matches one of its cases.
     */
    private BelsatroSurveyFieldResultHolder resultHolder;

    public SurveyInputView(Context context) {
        super(context);
    }

    public SurveyInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurveyInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The whole string must match Android's Patterns.EMAIL_ADDRESS; matching only part of it is
     * not enough.
     */
    private boolean verifyEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public SurveyAnswerData getAnswer() {
        // Uses resultHolder without a null check, so update must have created a holder before this
        // is called.
        SurveyAnswerData data = resultHolder.getAnswer();
        if(data == null) {
            return null;
        }
        // Every call starts an async copyToRealmOrUpdate and returns the answer without waiting
        // for it. Validation calls getAnswer more than once; for example, a non-blank invalid
        // email calls it at the start, at the blank check and at the format check, which means
        // three saves.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(data);
        }).runTransactionAsync();
        return data;
    }

    public String getFieldID() {
        if(resultHolder == null) {
            return null;
        }
        return resultHolder.getFieldID();
    }

    public boolean isInputFilledCorrectly() {
        if(resultHolder == null) {
            return false;
        }
        SurveyAnswerData data = getAnswer();
        if(data == null) {
            return false;
        }
        // Arrow cases do not fall through. Types with no case here, such as slider and
        // dropdown_list, go straight to true.
        switch(data.getType()) {
            case "number" -> {
                // Integer.MIN_VALUE marks a number that has not been entered
                if(getAnswer().getValueNumber() == Integer.MIN_VALUE) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
                    return false;
                }
            }
            // An unchecked toggle or checkbox counts as unfilled.
            case "toggle", "checkbox" -> {
                if(!getAnswer().isValueBoolean()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
                    return false;
                } else {
                    resultHolder.hideError();
                }
            }
            // isBlank treats text that is only whitespace as empty.
            case "text" -> {
                if(getAnswer().getValueString().isBlank()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
                    return false;
                }
            }
            // A blank email gets one message, and a non-blank email that fails the pattern, such
            // as "a@", gets the invalid-email message.
            case "email" -> {
                if(getAnswer().getValueString().isBlank()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_email_error_msg));
                    return false;
                } else if(!verifyEmail(getAnswer().getValueString())) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_invalid_email));
                    return false;
                }
            }
            case "name" -> {
                if(getAnswer().getValueString().isBlank()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_name_error_msg));
                    return false;
                }
            }
            case "files" -> {
                if(getAnswer().getFiles().isEmpty()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_file_error_msg));
                    return false;
                } else {
                    resultHolder.hideError();
                }
            }
            case "image" -> {
                if(getAnswer().getValues().isEmpty()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_image_error_msg));
                    return false;
                } else {
                    resultHolder.hideError();
                }
            }
            case "multiple_choice" -> {
                if(getAnswer().getValues().isEmpty()) {
                    resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_multiple_choice_error_msg));
                    return false;
                } else {
                    resultHolder.hideError();
                }
            }
            // A blank date fails without showing any error text.
            case "date" -> {
                if(getAnswer().getValueString().isBlank()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isRequired() {
        if(resultHolder != null) {
            return resultHolder.isRequired;
        }
        return false;
    }

    /**
     * Returns early for a null field or a field with no input data, leaving the current views and
     * holder as they are.
     */
    public void update(String surveyID, ArticleFieldData field) {
        if(field == null) {
            return;
        }
        BelsatroInputData inputData = field.getInput();
        if(inputData == null) {
            return;
        }
        // Clears the old children first, so calling update again does not stack layouts.
        removeAllViews();
        QLog.d(TAG, "%s", inputData.getType());
        switch(inputData.getType()) {
            case "number" -> {
                // Number uses the same edit-text layout and holder as the text types. Each inflate
                // attaches the layout to this view, which is then passed to the holder as its item
                // view.
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_edit_text, this, true);
                this.resultHolder = new SurveyTextFieldResultHolder(this, field, surveyID);
            }
            case "toggle" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_toggle, this, true);
                this.resultHolder = new SurveyBooleanResultHolder(this, field, surveyID);
            }
            case "checkbox" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_checkbox, this, true);
                this.resultHolder = new SurveyBooleanResultHolder(this, field, surveyID);
            }
            case "email", "date", "name", "text" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_edit_text, this, true);
                this.resultHolder = new SurveyTextFieldResultHolder(this, field, surveyID);
            }
            case "slider" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_slider, this, true);
                this.resultHolder = new SurveySliderFieldResultHolder(this, field, surveyID);
            }
            case "dropdown_list" -> {
                // The dropdown list uses the survey_field_multi_select layout but a single-choice
                // holder.
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_multi_select, this, true);
                this.resultHolder = new SurveySelectOneResultHolder(this, field, surveyID);
            }
            case "multiple_choice" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_select_multiple, this, true);
                this.resultHolder = new SurveySelectMultipleFieldResultHolder(this, field, surveyID);
            }
            case "image" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_images, this, true);
                this.resultHolder = new SurveyImagesFieldResultHolder(this, field, surveyID);
            }
            case "files" -> {
                LayoutInflater.from(getContext()).inflate(R.layout.survey_field_files, this, true);
                this.resultHolder = new SurveyFileResultHolder(this, field, surveyID);
            }
        }
    }

}
