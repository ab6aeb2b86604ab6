/*
 * Builds a FirebaseConnection for one survey key. Its private constructor makes init the only
 * factory, and listening comes from the base class.
 */
package com.belsatro.sdk.service.firebase;

/**
 * Live updates of one survey, at "surveys/<key>".
 */
public class SurveyFirebaseConnection extends FirebaseConnection {

    private SurveyFirebaseConnection(String surveyKey) {
        super("surveys/" + surveyKey);
    }

    public static SurveyFirebaseConnection init(String surveyKey) {
        return new SurveyFirebaseConnection(surveyKey);
    }
}
