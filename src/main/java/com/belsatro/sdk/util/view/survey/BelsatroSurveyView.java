/*
 * Shows a survey stored in Realm and posts the user's answers when submit is pressed, but only
 * after an announcement view reports the survey as running. Setting the survey key reads the
 * stored survey, fetches it from the server, then reads it again. While showSurvey is false, each
 * read hands the data to the announcement view; once it is true, the read binds the survey fields
 * into the scroll layout through an ArticleAdapter and a StackVH. On submit, a walk of the view
 * tree collects SurveyInputView answers into answerMap and required field IDs into requiredFields.
 * checkRequiredField then reads both, so the walk must run first, and PostSurveyAnswers sends the
 * map.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.article.ArticleAdapter;
import com.belsatro.sdk.activity.content.article.StackVH;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.file.DeleteFileStorageRequest;
import com.belsatro.sdk.service.web.request.survey.FetchSurvey;
import com.belsatro.sdk.service.web.request.survey.PostSurveyAnswers;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.contest.BelsatroAnnouncedView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class BelsatroSurveyView extends FrameLayout {

    private static final String TAG = "BelsatroSurveyView";

    //  Private
    @NonNull private final List<String> requiredFields = new ArrayList<>();
    /**
     * Answers from the last input walk, keyed by field ID; a later input with the same ID replaces
     * the earlier entry. Each submit click clears it before walking, but onDeleteSurveyFiles does
     * not.
     */
    @NonNull private final Map<String, SurveyAnswerData> answerMap = new HashMap<>();
    @NonNull private final View.OnClickListener onSubmitClick;
    /**
     * Holds the survey's fields for rootStackViewHolder, which binds them by index into
     * scrollLinearLayout.
     */
    @NonNull private final ArticleAdapter adapter = new ArticleAdapter();
    @NonNull private final Date now = new Date();

    //  Private UI
    private StackVH rootStackViewHolder;
    /**
     * Root of the bound field views, searched by both the submit walk and onDeleteSurveyFiles. Its
     * id is replaced with stack_content the first time fields are bound.
     */
    private LinearLayout scrollLinearLayout;
    private Button cancelButton;
    private CountDownTimer surveyTimer;
    private boolean answered;
    private BelsatroAnnouncedView announcementView;

    /**
     * When true, a successful post calls onBackPressed on the activity; it defaults to true.
     */
    private boolean submittingClosesActivity = true;

    //  Private variables
    private String surveyKey;
    /**
     * Chooses how recursiveInputViewAnalysis collects answers. Once true, the walk also records
     * required field IDs and keeps only correctly filled answers. Every submit click sets it to
     * true.
     */
    private boolean isSurveySubmitted = false;
    private LinearLayout buttonLayout;
    private int count = 0;
    /**
     * False until the announcement view reports RUNNING; while false, updateContent shows the
     * announcement instead of the fields.
     */
    private boolean showSurvey = false;

    public BelsatroSurveyView(Context context) {
        super(context);
        // Sets the submitted flag first, so the input walk below records required fields and keeps
        // only correctly filled answers. Nothing happens unless the clicked view's context is a
        // BelsatroScreenActivity.
        onSubmitClick = clickedView -> {
            setSubmitSubmitted(true);
            final Context viewContext = clickedView.getContext();
            if (viewContext instanceof BelsatroScreenActivity) {
                final BelsatroScreenActivity activity = (BelsatroScreenActivity) viewContext;
                // The map is cleared so answers from an earlier walk can't reach this post. The
                // walk then refills it and, because the flag was set above, fills requiredFields
                // too.
                answerMap.clear();
                recursiveInputViewAnalysis(scrollLinearLayout);
                int length = answerMap.size();
                // True means some required ID has no answer, and the post is skipped. For example,
                // required IDs [a, b] with answers {a} gives true.
                if (checkRequiredField(answerMap)) {
                    QLog.d(TAG, "Survey filled incorrectly");
                } else {
                    QLog.d(TAG, "Survey filled correctly");
                    // The loading phase ends in the after-request listener, which receives a
                    // success flag and restores the content phase either way.
                    activity.startLoadingPhase();
                    new PostSurveyAnswers(
                            surveyKey,
                            answerMap
                    )
                            .setOnAfterRequestListener((isSuccess) -> {
                                activity.startContentPhase();
                                if (isSuccess && submittingClosesActivity) {
                                    // A successful post leaves the screen by pressing back when
                                    // submittingClosesActivity is set; a failed one stays and
                                    // shows the error popup.
                                    activity.onBackPressed();
                                }
                            })
                            .setOnErrorListener((given) -> {
                                activity.showErrorPopup(given);
                            })
                            .runRequest();
                }
                // The submit click ends by resetting count to zero, whether or not the post was
                // sent.
                count = 0;
            }
        };
        // init must run after onSubmitClick is assigned, because it hands that listener to the
        // submit button.
        init(context);
    }

    /**
     * Builds the same submit listener as the one-argument constructor; it has to be assigned
     * before init(context) reads it.
     */
    public BelsatroSurveyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onSubmitClick = clickedView -> {
            setSubmitSubmitted(true);
            final Context viewContext = clickedView.getContext();
            if (viewContext instanceof BelsatroScreenActivity) {
                final BelsatroScreenActivity activity = (BelsatroScreenActivity) viewContext;
                answerMap.clear();
                recursiveInputViewAnalysis(scrollLinearLayout);
                int length = answerMap.size();
                if (checkRequiredField(answerMap)) {
                    QLog.d(TAG, "Survey filled incorrectly");
                } else {
                    QLog.d(TAG, "Survey filled correctly");
                    activity.startLoadingPhase();
                    new PostSurveyAnswers(
                            surveyKey,
                            answerMap
                    )
                            .setOnAfterRequestListener((isSuccess) -> {
                                activity.startContentPhase();
                                if (isSuccess && submittingClosesActivity) {
                                    activity.onBackPressed();
                                }
                            })
                            .setOnErrorListener((given) -> {
                                activity.showErrorPopup(given);
                            })
                            .runRequest();
                }
                count = 0;
            }
        };
        init(context);
    }

    /**
     * Same submit flow as the other constructors, with onSubmitClick assigned before init(context)
     * attaches it.
     */
    public BelsatroSurveyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onSubmitClick = clickedView -> {
            setSubmitSubmitted(true);
            final Context viewContext = clickedView.getContext();
            if (viewContext instanceof BelsatroScreenActivity) {
                final BelsatroScreenActivity activity = (BelsatroScreenActivity) viewContext;
                answerMap.clear();
                recursiveInputViewAnalysis(scrollLinearLayout);
                int length = answerMap.size();
                if (checkRequiredField(answerMap)) {
                    QLog.d(TAG, "Survey filled incorrectly");
                } else {
                    QLog.d(TAG, "Survey filled correctly");
                    activity.startLoadingPhase();
                    new PostSurveyAnswers(
                            surveyKey,
                            answerMap
                    )
                            .setOnAfterRequestListener((isSuccess) -> {
                                activity.startContentPhase();
                                if (isSuccess && submittingClosesActivity) {
                                    activity.onBackPressed();
                                }
                            })
                            .setOnErrorListener((given) -> {
                                activity.showErrorPopup(given);
                            })
                            .runRequest();
                }
                count = 0;
            }
        };
        init(context);
    }

    /**
     * Checks whether any required field is missing from the given answers and clears the
     * list of required fields.
     *
     * @return boolean that tells us if there are required fields that have remained empty.
     */
    private boolean checkRequiredField(@NonNull final Map<String, SurveyAnswerData> answerMap) {
        boolean result;

        // Returns true at the first required ID absent from the map. Both exits clear
        // requiredFields, so the next click starts with an empty list, and an empty list gives
        // false.
        for (String key : requiredFields) {
            if (!(answerMap.containsKey(key))) {
                result = true;
                requiredFields.clear();
                return result;
            }
        }

        result = false;
        requiredFields.clear();
        return result;
    }

    private void onCancelClick() {

    }

    //  Private

    private void init(final Context context) {
        final LayoutInflater inflaterCompat = LayoutInflater.from(context);

        // Inflating with attachToRoot true adds the layout as this view's child, so the
        // findViewById calls below search it.
        inflaterCompat.inflate(R.layout.belsatro_survey_view, this, true);

        final ScrollView scrollView = findViewById(R.id.belsatro_survey_view_scroll_view);
        scrollLinearLayout = findViewById(R.id.belsatro_survey_view_scroll_linear_layout);

        buttonLayout = findViewById(R.id.survey_fragment_button_layout);
        cancelButton = findViewById(R.id.survey_fragment_cancel_button);

        announcementView = findViewById(R.id.survey_announcement_view);

        final Button submitButton = findViewById(R.id.survey_fragment_submit_button);
        submitButton.setOnClickListener(onSubmitClick);

        // The buttons stay hidden until updateContent binds the survey with showSurvey set.
        buttonLayout.setVisibility(GONE);
    }

    public String getSurveyKey() {
        return surveyKey;
    }

    /**
     * Reads the survey from Realm straight away, then fetches it from the server, which stores it
     * and reads it again; until a survey with this key is stored, nothing is shown.
     */
    public void setSurveyKey(final String surveyKey) {
        this.surveyKey = surveyKey;
        updateContent();
        fetchSurvey(surveyKey);
    }

    private void fetchSurvey(final String surveyKey) {
        // An empty key skips the network fetch; the Realm read in setSurveyKey has already run
        // with it.
        if (CTextUtils.isEmpty(surveyKey)) {
            return;
        }
        new FetchSurvey(surveyKey) {
            @Override
            public void onError(int status, @NonNull Response response) {
                super.onError(status, response);

                BelsatroSurveyView.this.onCancelClick();
            }

            @Override
            public void onSuccess(int status, @NonNull Response response) {
                // The Realm read runs again once the fetch succeeds, so a survey the fetch stored
                // becomes visible.
                super.onSuccess(status, response);

                //  Set fields.
                updateContent();
            }
        }
                .runRequest();
    }

    private void updateContent() {
        // Reads the survey with the current key in an async transaction. It copies the result out
        // of Realm so the result callback gets an unmanaged object.
        BelsatroRealmHelper.read(realm -> {
                    BelsatroSurveyData surveyData = realm.where(BelsatroSurveyData.class).equalTo("key", getSurveyKey()).findFirst();
                    if (surveyData != null) {
                        surveyData = realm.copyFromRealm(surveyData);
                    }
                    return surveyData;
                })
                .onResult((surveyData) -> {
                    // No stored survey yet, so nothing changes; a later fetch success calls this
                    // method again.
                    if (surveyData == null) {
                        return;
                    }

                    if (showSurvey) {
                        buttonLayout.setVisibility(VISIBLE);

                        adapter.articleKey = getSurveyKey();
                        // The adapter keeps only a weak reference to this view as its listener.
                        adapter.listenerRef = new WeakReference<>(this);
                        adapter.setItems(surveyData.getFields(), false);
                        adapter.notifyDataSetChanged();

                        // Initialize root fields from fields if needed
                        if (rootStackViewHolder == null) {
                            // The StackVH is built once over scrollLinearLayout, after that layout
                            // gets the stack_content id; later reads reuse it.
                            final int fieldViewId = R.id.stack_content;
                            scrollLinearLayout.setId(fieldViewId);
                            rootStackViewHolder = new StackVH(adapter, scrollLinearLayout);
                        }

                        // Each non-null field is bound at its adapter index. removeFrom then
                        // receives the item count.
                        for (int i = 0; i < adapter.getRealItemCount(); i++) {
                            final ArticleFieldData field = (ArticleFieldData) adapter.getItem(i);
                            if (field == null) {
                                continue;
                            }
                            rootStackViewHolder.bindField(field, i);
                        }
                        rootStackViewHolder.removeFrom(adapter.getRealItemCount());

                        // The layout requests run after every bind so the rebuilt field views are
                        // measured again.
                        scrollLinearLayout.requestLayout();
                        scrollLinearLayout.postInvalidate();
                        scrollLinearLayout.forceLayout();
                    } else {
                        // While the survey is hidden, its data goes to the announcement view,
                        // whose state decides when the fields appear.
                        checkSurveyVisibility(surveyData);
                    }

                })
                .runTransactionAsync();
    }

    /**
     * Shows the announcement, registers a state callback on it, then gives it the survey. Only
     * RUNNING acts: it hides the announcement, sets showSurvey and re-runs updateContent so the
     * fields get bound. Null and other states leave the announcement showing.
     */
    private void checkSurveyVisibility(BelsatroSurveyData surveyData) {
        announcementView.setVisibility(VISIBLE);

        announcementView.onSurveyStateUpdate((state) -> {
            if (state == null) {
                return;
            }

            switch (state) {
                case RUNNING:
                    announcementView.setVisibility(View.GONE);
                    showSurvey = true;
                    updateContent();

                    break;
            }
        }).setData(surveyData);
    }

    public boolean isCancelButtonVisible() {
        return cancelButton.getVisibility() == VISIBLE;
    }

    public void setCancelButtonVisible(boolean visible) {
        cancelButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isSubmittingClosesActivity() {
        return submittingClosesActivity;
    }

    /**
     * The flag is read when a post finishes, not when it starts, so changing it while a post is
     * running still affects that post.
     */
    public void setSubmittingClosesActivity(boolean submittingClosesActivity) {
        this.submittingClosesActivity = submittingClosesActivity;
    }

    private void showOnSubmitMessage() {
        Toast
                .makeText(
                        getContext().getApplicationContext(),
                        R.string.belsatro_answered_at,
                        Toast.LENGTH_SHORT
                )
                .show();
    }

    public void cancelSurveyTimer() {
        // A second call finds the field null and returns at once.
        if (surveyTimer == null) {
            return;
        }

        surveyTimer.cancel();
        surveyTimer = null;
    }

    /**
     * Depth-first walk over the view tree. A SurveyInputView is handled as a leaf, so its own
     * children are not searched.
     */
    private void recursiveInputViewAnalysis(@NonNull final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View viewContainer = viewGroup.getChildAt(i);

            // Recursively loops through viewGroups
            if (viewContainer instanceof SurveyInputView) {
                final SurveyInputView surveyInputView = (SurveyInputView) viewContainer;
                if (isSurveySubmitted) {
                    if (surveyInputView.isRequired()) {
                        count++;
                        requiredFields.add(surveyInputView.getFieldID());
                    }

                    // A required input that is not filled correctly is recorded in requiredFields
                    // but gets no answer entry, which is what makes checkRequiredField report it.
                    if (surveyInputView.isInputFilledCorrectly()) {
                        final String key = surveyInputView.getFieldID();
                        if (key != null) {
                            answerMap.put(key, surveyInputView.getAnswer());
                        }
                    }
                } else { // Not submitted: collect every answer that has a field ID.
                    if (surveyInputView.getFieldID() != null) {
                        answerMap.put(surveyInputView.getFieldID(), surveyInputView.getAnswer());
                    }
                }
            } else if (viewContainer instanceof ViewGroup) {
                recursiveInputViewAnalysis((ViewGroup) viewContainer);
            }
        }
    }

    public boolean isSurveySubmitted() {
        return isSurveySubmitted;
    }

    /**
     * Sets the walk's mode; see isSurveySubmitted.
     */
    public void setSubmitSubmitted(boolean submitSubmitted) {
        isSurveySubmitted = submitSubmitted;
    }

    /**
     * If the answer has files attached then run file delete requests.
     */
    public void onDeleteSurveyFiles() {
        // The walk adds to answerMap without clearing it, so entries left from an earlier walk are
        // scanned too. In submit mode, only correctly filled inputs are added.
        recursiveInputViewAnalysis(scrollLinearLayout);
        for (String key : answerMap.keySet()) {
            SurveyAnswerData answerData = answerMap.get(key);
            if (answerData == null) {
                continue;
            }
            // Only answers typed "files" carry files. One delete request is sent per file key,
            // with no listeners attached.
            if (answerData.getType().equals("files")) {
                for (BelsatroFileData fileData : answerData.getFiles()) {
                    new DeleteFileStorageRequest()
                            .setFileKey(fileData.getKey())
                            .runRequest();
                }
            }
        }
    }
}
