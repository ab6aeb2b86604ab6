package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The input of a survey field: its type, whether it is required, a hint, the
 * choices and the most that may be picked or uploaded.
 */
public class BelsatroInputData extends RealmObject {

    private String type;
    private boolean required;
    private int max;
    private String hint;
    private RealmList<BelsatroInputValueData> values = new RealmList<>();

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public int getMax() {
        return max;
    }

    public String getHint() {
        return hint;
    }

    public RealmList<BelsatroInputValueData> getValues() {
        return values;
    }
}
