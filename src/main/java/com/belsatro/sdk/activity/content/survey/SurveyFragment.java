/*
 * Hosts a survey view inside a content screen. Once the layout exists, it reads the survey key
 * from the fragment arguments and opens a Firebase connection for that key. Each update from that
 * connection refreshes the content, which hands the key to the survey view, makes submitting close
 * the activity and starts the content phase. On destruction, the survey files are deleted unless
 * the survey was submitted.
 */
package com.belsatro.sdk.activity.content.survey;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.firebase.SurveyFirebaseConnection;
import com.belsatro.sdk.util.view.survey.BelsatroSurveyView;

public class SurveyFragment extends BelsatroContentFragment
{
    public BelsatroSurveyView surveyView;
    public String surveyKey;

    public SurveyFragment()
    {
    }

    @Override
    public final int getLayout()
    {
        return R.layout.survey_fragment;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        if (!surveyView.isSurveySubmitted())
        {
            surveyView.onDeleteSurveyFiles();
        }
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        surveyView = view.findViewById(R.id.survey_view);

        Bundle args = getArguments();
        // Without arguments the key stays null and is still passed to the connection and the
        // survey view.
        surveyKey = args == null ? null : args.getString("intent_belsatro_key");

        SurveyFragment fragment = this;
        SurveyFirebaseConnection.init(surveyKey).setOnUpdate(() -> fragment.updateContent()).startConnection(fragment);
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle data)
    {
        surveyView.setSurveyKey(surveyKey);
        surveyView.setSubmittingClosesActivity(true);
        startContentPhase();
    }
}
