/*
 * Base for holders of one survey field's input and answer. The constructor reads the field id and
 * input settings and shows the required marker. It then calls the subclass's updateInput and
 * starts an asynchronous Realm read, whose stored answer goes to onAnswerUpdate. Subclasses supply
 * the answer and the error display.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;

public abstract class BelsatroSurveyFieldResultHolder {
    /**
     * The runtime class's simple name, so each subclass logs under its own name.
     */
    protected final String TAG;

    protected final View fieldLayout;
    protected final String fieldID;
    protected final String surveyKey;
    protected final String fieldType;
    protected final boolean isRequired;
    protected ImageView requiredImage;

    public BelsatroSurveyFieldResultHolder(View fieldLayout, ArticleFieldData fieldData, @NonNull String surveyKey) {
        TAG = this.getClass().getSimpleName();
        this.fieldLayout = fieldLayout;
        this.fieldID = fieldData.getId();
        this.surveyKey = surveyKey;

        BelsatroInputData inputData = fieldData.getInput();
        // Without input data the field counts as optional and untyped, and neither updateInput nor
        // the answer load runs.
        if (inputData == null) {
            fieldType = null;
            isRequired = false;
        } else {
            isRequired = inputData.isRequired();
            fieldType = inputData.getType();

            requiredImage = fieldLayout.findViewById(R.id.survey_field_is_required_image);
            updateIsRequired(inputData);

            // These calls run from the base constructor, before the subclass's field initializers
            // and constructor body, so subclass fields are not yet set inside them.
            updateInput(fieldLayout, inputData);
            updateAnswer();
        }
    }

    private void updateIsRequired(@NonNull BelsatroInputData inputData) {
        if (requiredImage != null) {
            requiredImage.setVisibility(inputData.isRequired() ? View.VISIBLE : View.GONE);
        }
    }

    public String getFieldID() {
        return fieldID;
    }

    public abstract SurveyAnswerData getAnswer();

    public abstract void onAnswerUpdate(SurveyAnswerData answerData);

    public void hideError() {}

    public abstract void showError(String errorMessage);

    public abstract void updateInput(View rootLayout, @NonNull BelsatroInputData inputData);

    /**
     * Looks up the answer saved for this survey key and field id and copies it out of Realm so it
     * stays usable after the read. It passes that copy to onAnswerUpdate, or null when none is
     * stored.
     */
    public final void updateAnswer() {
        BelsatroRealmHelper.read(realm -> {
            SurveyAnswerData data = realm.where(SurveyAnswerData.class).equalTo("surveyKey", surveyKey).equalTo("fieldID", fieldID).findFirst();
            if (data != null) {
                data = realm.copyFromRealm(data);
            }
            return data;
        }).onResult(this::onAnswerUpdate).runTransactionAsync();
    }

    /**
     * Shows or hides the required image of a required field.
     *
     * @param isInvisible true to hide the required image, false to show it
     */
    public void updateIsRequiredImage(boolean isInvisible) {
        // Only required fields have a marker to toggle; INVISIBLE keeps its space in the layout,
        // unlike the GONE used for optional fields.
        if (requiredImage != null && isRequired) {
            requiredImage.setVisibility(isInvisible ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
