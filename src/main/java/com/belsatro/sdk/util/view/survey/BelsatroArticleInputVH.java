/*
 * Article view holder for a survey input field: it finds the SurveyInputView in the item layout,
 * exposes it as the central view and passes each field's data, with the survey key given at
 * construction, to that input view.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.ArticleViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

import java.lang.ref.WeakReference;

public class BelsatroArticleInputVH extends ArticleViewHolder {
    private final String surveyKey;
    private final SurveyInputView inputView;

    public BelsatroArticleInputVH(@NonNull View itemView, String surveyKey, WeakReference<BelsatroSurveyView> surveyViewRef) {
        super(itemView);
        this.surveyKey = surveyKey;

        inputView = itemView.findViewById(R.id.belsatro_article_input_field_input_view);
    }

    @Override
    public View getCentralView() {
        return inputView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        inputView.update(surveyKey, fieldData);
    }
}
