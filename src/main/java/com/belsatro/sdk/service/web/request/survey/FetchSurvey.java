/*
 * Fetches one survey by key without authentication and stores the parsed result in the local Realm
 * database. The timestamp sent to the server is fixed at construction: it is either the caller's
 * date or, when none is given, the value from getDateNowLastMinute. On success the whole body is
 * parsed as one survey object inside a synchronous transaction and inserted or updated. Errors are
 * ignored.
 */
package com.belsatro.sdk.service.web.request.survey;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchSurvey extends BaseBelsatroRequest<JsonReader, Response> {

    private final String surveyKey;
    private final Date timestamp;

    public FetchSurvey(String pSurveyKey) {
        this(pSurveyKey, null);
    }

    public FetchSurvey(String pSurveyKey, Date pTimestamp) {
        super("FetchSurvey[" + pSurveyKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.surveyKey = pSurveyKey;
        // A null timestamp is replaced here, so setupRequest never formats null.
        if (pTimestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        }else {
            this.timestamp = pTimestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {
        HashMap<String, String> params = new HashMap<>();
        // mini=true and the server-formatted timestamp go into the query, and the survey key fills
        // the path template.
        params.put("mini", "true");
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        pBuilder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_survey, surveyKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader reader) {
        // A null reader means there is nothing to store, so no transaction is opened.
        if (reader == null)return;
        BelsatroRealmHelper.transaction((realm)->{
            BelsatroSurveyData surveyData = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroSurveyData.class);
            // Gson returns null when the body is a JSON null literal, and that case writes
            // nothing.
            if (surveyData != null){
                realm.copyToRealmOrUpdate(surveyData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {}
}
