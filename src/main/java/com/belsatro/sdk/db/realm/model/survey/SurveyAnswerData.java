package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's answer to one survey field (key = surveyKey + fieldID), kept until the survey is
 * sent. Which value is used depends on the field type.
 */
public class SurveyAnswerData extends RealmObject {

    @PrimaryKey
    private String key;
    private String surveyKey;
    @SerializedName("field_id")
    private String fieldID;
    /** input type: "text", "number", "toggle", "files", "multiple_choice" ... */
    private String type;
    /** chosen option ids or image keys */
    private RealmList<String> values = new RealmList<>();
    private String valueString;
    /** Integer.MIN_VALUE when no number has been entered */
    private int valueNumber = Integer.MIN_VALUE;
    private boolean valueBoolean;
    private RealmList<BelsatroFileData> files = new RealmList<>();
    private RealmList<BelsatroImageData> images = new RealmList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setSurveyKey(String surveyKey) {
        this.surveyKey = surveyKey;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RealmList<String> getValues() {
        return values;
    }

    public void setValues(RealmList<String> values) {
        this.values = values;
    }

    /**
     * Never null: "" when nothing has been entered.
     */
    public String getValueString() {
        return valueString != null ? valueString : "";
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public int getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(int valueNumber) {
        this.valueNumber = valueNumber;
    }

    public boolean isValueBoolean() {
        return valueBoolean;
    }

    public void setValueBoolean(boolean valueBoolean) {
        this.valueBoolean = valueBoolean;
    }

    public RealmList<BelsatroFileData> getFiles() {
        return files;
    }

    public void setFiles(RealmList<BelsatroFileData> files) {
        this.files = files;
    }

    public RealmList<BelsatroImageData> getImages() {
        return images;
    }
}
