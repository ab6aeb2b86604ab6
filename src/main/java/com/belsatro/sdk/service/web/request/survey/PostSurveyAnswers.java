/*
 * Sends a survey's answers as one authenticated JSON POST to an API path built from the survey
 * key, with the current user key as parameter u. Each value in the answers map becomes one object
 * holding field_id plus a value key chosen by the answer's type. All of these objects are
 * collected in the answer array. The server response is not read, because both result handlers are
 * empty.
 */
package com.belsatro.sdk.service.web.request.survey;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.SimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MultipartBody;

import com.google.gson.stream.JsonReader;

/**
 * Post Survey Answers
 */
public class PostSurveyAnswers extends BaseBelsatroRequest<JsonReader, Response> {

    // Parameters
    private final String surveyKey;

    /**
     * Only the values are sent; the map keys just drive iteration. With a HashMap the order of
     * entries in the answer array follows the map's iteration order.
     */
    Map<String, SurveyAnswerData> answers;

    public PostSurveyAnswers(String pSurveyKey, Map<String, SurveyAnswerData> answers) {
        super(new OkJsonReaderHandler(), new SimpleResponseHandler());
        this.surveyKey = pSurveyKey;
        this.answers = answers;
        setAuthEnabled(true);
    }

    /**
     * Built on each call, so u is the user key current when the request is set up.
     */
    private Map<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        return params;
    }

    @Override
    public void setupRequest(Request.Builder pBuilder) {

        new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        JSONObject jsonObj = new JSONObject();
        try {

            JSONArray answerArray = new JSONArray();

            for (String key: answers.keySet()){
                SurveyAnswerData answerData = answers.get(key);

                JSONObject json = new JSONObject();
                json.put("field_id", answerData.getFieldID());

                // The type string picks the value key. An unlisted type, for example "rating",
                // yields an entry holding only field_id.
                switch (answerData.getType()) {
                    case "text":
                        // org.json's putOpt skips the key when the value is null, so an empty text
                        // answer goes out as field_id alone.
                        json.putOpt("value_string", answerData.getValueString());
                        break;

                    case "number":
                    case "slider":
                        // number and slider share value_number. Example: a slider at 7 gives
                        // {"field_id": ..., "value_number": 7}.
                        json.putOpt("value_number", answerData.getValueNumber());
                        break;

                    case "toggle":
                    case "checkbox":
                        // toggle and checkbox both map to value_boolean.
                        json.putOpt("value_boolean", answerData.isValueBoolean());
                        break;

                    case "email":
                    case "name":
                        // email and name are sent in value_string, the same way as text.
                        json.putOpt("value_string", answerData.getValueString());
                        break;

                    case "date":
                        // The date is sent from the string value under value_date, so its format
                        // is whatever the answer already holds.
                        json.putOpt("value_date", answerData.getValueString());
                        break;

                    case "image":
                        // Images are sent as the string list from getValues, whereas files below
                        // send only each file's key.
                        JSONArray images = new JSONArray();
                        RealmList<String> imageArray = answerData.getValues();
                        for (String item : imageArray) {
                            images.put(item);
                        }
                        json.putOpt("images", images);
                        break;

                    case "files":
                        JSONArray files = new JSONArray();
                        RealmList<BelsatroFileData> fileArray = answerData.getFiles();
                        for (BelsatroFileData item : fileArray) {
                            files.put(item.getKey());
                        }
                        json.putOpt("files", files);
                        break;

                    case "dropdown_list":
                        // dropdown_list and multiple_choice both send the chosen values under
                        // value_ids; only the loop style differs.
                        JSONArray values = new JSONArray();
                        RealmList<String> stringList = answerData.getValues();
                        for (String item : stringList) {
                            values.put(item);
                        }
                        json.putOpt("value_ids", values);
                        break;

                    case "multiple_choice":
                        RealmList<String> list = answerData.getValues();
                        JSONArray choicesList = new JSONArray();
                        for (int i = 0; i< list.size(); i++) {
                            choicesList.put(list.get(i));
                        }
                        json.putOpt("value_ids", choicesList);
                        break;
                }
                answerArray.put(json);
                // The same array object is put again on every pass, so the result holds one answer
                // array with all entries. With an empty map the body is {} with no answer key.
                jsonObj.put("answer", answerArray);
            }

            // The indented toString(2) form is used only for the log; the body sent uses the
            // compact form.
            d("Survey Answer JSON: %s", jsonObj.toString(2));
        } catch (
                JSONException e) {
            // A JSON error is logged, and the request still goes out with whatever had been built
            // up to that point.
            w(e, "Error making Survey Answer JSON");
        }

        pBuilder.url(BelsatroUtil.api().makeApiUrl(
                BelsatroSettings.getString(R.string.api_answer_survey, surveyKey), getRequestParams()));

        pBuilder.post(RequestBody.create(jsonObj.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleSuccessResult(int pResultCode, JsonReader reader) {
        // OK. Empty success.
    }

    @Override
    public void handleErrorResult(int pResultCode, Response pErrorBodyString) {
    }
}
