package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A survey: a list of article fields, input fields among them, open between start and end.
 */
public class BelsatroSurveyData extends RealmObject {

    /**
     * Where a survey is in its schedule.
     */
    public enum SurveyState {
        /** starts later */
        ANNOUNCED,
        RUNNING,
        /** end time passed */
        FINISHED;

        public static SurveyState getSurveyState(BelsatroSurveyData survey) {
            final Date now = new Date();
            if (survey.getStart() != null && now.before(survey.getStart())) {
                return ANNOUNCED;
            }
            if (survey.getEnd() != null && !now.before(survey.getEnd())) {
                return FINISHED;
            }
            return RUNNING;
        }
    }

    @PrimaryKey
    private String key;
    private String title;
    private String text;
    private Date start;
    private Date end;
    private RealmList<ArticleFieldData> fields = new RealmList<>();

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }
}
