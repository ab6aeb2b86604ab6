/*
 * Runs a survey field whose answer is a list of uploaded files, shown in a two-column grid.
 * Picking a file opens the activity's file picker, resolves the chosen content off the main thread
 * into a name and File, and rejects a name already listed. It then asks the server for an upload
 * URL and uploads the file while a popup shows progress. A successful upload adds the returned
 * name and key to the adapter. Deleting a file deletes it on the server first and removes it
 * locally only on success. maxFiles, set by updateInput, caps the list and drives the upload
 * button's visibility.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.file.DeleteFileStorageRequest;
import com.belsatro.sdk.service.web.request.file.FetchUploadFileUrl;
import com.belsatro.sdk.service.web.request.file.UploadFileStorageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.FileRecyclerAdapter;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.io.File;

public class SurveyFileResultHolder extends BelsatroSurveyFieldResultHolder {

    private final View uploadButton;
    private final TextView errorTextHolder;
    private final FileRecyclerAdapter fileAdapter;
    private final Context context;
    /**
     * Zero until updateInput runs. The pick limit check and the upload button both compare the
     * adapter's size against it.
     */
    private int maxFiles;

    public SurveyFileResultHolder(final View fieldLayout, final ArticleFieldData fieldData, final String surveyKey) {
        super(fieldLayout, fieldData, surveyKey);
        context = fieldLayout.getContext();
        errorTextHolder = fieldLayout.findViewById(R.id.survey_field_error_text);
        uploadButton = fieldLayout.findViewById(R.id.survey_field_file_upload_button_icon);
        errorTextHolder.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);

        final RecyclerView fileRecycler = fieldLayout.findViewById(R.id.survey_field_files_recycler);
        fileRecycler.setLayoutManager(new GridLayoutManager(fieldLayout.getContext(), 2));
        uploadButton.setOnClickListener(this::onPickFileClick);
        fileAdapter = new FileRecyclerAdapter();
        fileRecycler.addItemDecoration(new PaddingItemDecoration(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one), fileAdapter.getColumnCount(), 0));
        fileAdapter.setEdit(false);
        // The server delete must succeed before the file leaves the list; a failed request keeps
        // it and shows a toast. Empty keys are ignored.
        fileAdapter.setOnFileDeleteListener(fileKey -> {
            if (CTextUtils.isEmpty(fileKey)) {
                return;
            }
            deleteFileFromServer(fileKey);
        });
        fileRecycler.setAdapter(fileAdapter);
    }

    /**
     * Matches on exact file name only, so the same content under another name is uploaded again.
     */
    private boolean checkFileIsUploadAlready(final String fileName) {
        for (int i = 0; i < fileAdapter.getAdapterItemSize(); i++) {
            final BelsatroFileData fileData = fileAdapter.getItem(i);
            if (fileData != null) {
                if (fileData.getFileName().equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only ever makes the button visible; hiding it at the limit happens after an upload succeeds.
     * For example, with maxFiles 2, deleting one of two files shows the button again.
     */
    private void checkUploadButtonVisibility() {
        if (maxFiles != fileAdapter.getAdapterItemSize()) {
            uploadButton.setVisibility(View.VISIBLE);
        }
    }

    private void deleteFileFromServer(@NonNull final String fileKey) {
        new DeleteFileStorageRequest()
                .setFileKey(fileKey)
                .setOnErrorListener(status -> {
                    Toast
                            .makeText(
                                    context,
                                    BelsatroSettings.getString(R.string.belsatro_generic_error),
                                    Toast.LENGTH_SHORT
                            )
                            .show();
                })
                .setOnSuccessListener(() -> {
                    // After removal, the button visibility, list and required marker are all
                    // refreshed to the new count.
                    fileAdapter.remove(fileKey);
                    checkUploadButtonVisibility();
                    fileAdapter.notifyDataSetChanged();
                    updateRequiredImage();
                })
                .runRequest();
    }

    /**
     * The Uri is resolved on a worker thread, so onResult runs there too; UI work inside it must
     * be posted to the main thread.
     */
    private void fetchFile(final Uri uri, final BelsatroResultListener<Pair<String, File>> onResult) {
        BelsatroWorkService.execute(() -> onResult.onResult(BelsatroUtil.file().getFileAndNameFromUri(context, uri)));
    }

    /**
     * Runs two requests in sequence: the URL fetch, which also supplies the fileName and fileKey
     * for the new entry, then the upload to that URL.
     */
    private void fetchFileUploadUrl(final BelsatroScreenActivity activity, final String fileName, final File file) {
        final FetchUploadFileUrl fetchUploadFileUrl = new FetchUploadFileUrl(
                fileName
        );
        // This listener only reports failure; success continues in the success listener below.
        fetchUploadFileUrl.setOnAfterRequestListener((success) -> {
            if (!success) {
                Toast
                        .makeText(
                                context,
                                BelsatroSettings.getString(R.string.belsatro_generic_error),
                                Toast.LENGTH_SHORT
                        )
                        .show();
            }
        });
        fetchUploadFileUrl.setOnSuccessListener(() -> {
            final BelsatroPopupFragment popupFragment = new BelsatroPopupFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt("bundle_type_key", 112);
            popupFragment.setArguments(bundle);
            popupFragment.title = BelsatroSettings.getString(R.string.belsatro_survey_upload_file);
            popupFragment.showIn(activity);
            final UploadFileStorageRequest uploadFileToStorage = new UploadFileStorageRequest();
            uploadFileToStorage
                    .setFile(file)
                    .setUrl(fetchUploadFileUrl.uploadUrl)
                    .setProgressListener((progress) -> {
                        // Progress is ignored until the popup has its progress bar, and null
                        // values are skipped.
                        if (popupFragment.progressBar != null && progress != null) {
                            QLog.d(TAG, "popup-progress %s", progress.toString());
                            popupFragment.updateProgress(progress.intValue());
                        }
                    })
                    .setOnErrorListener(status -> {
                        // A failed upload closes the popup and adds nothing to the list.
                        popupFragment.closePopup();
                        Toast
                                .makeText(
                                        context,
                                        BelsatroSettings.getString(R.string.belsatro_generic_error),
                                        Toast.LENGTH_SHORT
                                )
                                .show();
                    })
                    .setOnSuccessListener(() -> {
                        popupFragment.closePopup();
                        // The entry uses the name and key returned with the upload URL, not the
                        // local file name.
                        fileAdapter.add(new BelsatroFileData(fetchUploadFileUrl.fileName, fetchUploadFileUrl.fileKey));
                        if (errorTextHolder.getVisibility() == View.VISIBLE) {
                            hideError();
                        }
                        // Hides the upload button once the count reaches maxFiles; for example,
                        // the second upload with maxFiles 2.
                        if (maxFiles == fileAdapter.getAdapterItemSize()) {
                            uploadButton.setVisibility(View.GONE);
                        }
                        updateRequiredImage();
                        fileAdapter.notifyDataSetChanged();
                    })
                    .runRequest();
        })
                .runRequest();
    }

    /**
     * Gathers the non-null adapter items into a new RealmList for the answer; with no files, the
     * list is empty.
     */
    private RealmList<BelsatroFileData> getFiles() {
        RealmList<BelsatroFileData> files = new RealmList<>();
        for (int i = 0; i < fileAdapter.getRealItemCount(); i++) {
            BelsatroFileData data = fileAdapter.getItem(i);
            if (data != null) {
                files.add(data);
            }
        }
        return files;
    }

    /**
     * The required marker shows the field as answered once at least one file is listed.
     */
    private void updateRequiredImage() {
        updateIsRequiredImage(fileAdapter.getRealItemCount() != 0);
    }

    @Override
    public void updateInput(final View view, final @NonNull BelsatroInputData inputData) {
        // Only the max count is taken from the input data; view is not used.
        maxFiles = inputData.getMax();
    }

    @Override
    public void showError(final String error) {
        // Errors appear only for required fields, so an optional field ignores showError.
        if (isRequired) {
            errorTextHolder.setVisibility(View.VISIBLE);
            errorTextHolder.setText(error);
        }
    }

    @Override
    public void hideError() {
        errorTextHolder.setVisibility(View.GONE);
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        data.setFiles(getFiles());
        return data;
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {

    }

    public void onPickFileClick(final View view) {
        // At the limit, picking is refused with a toast. The picker needs a BelsatroScreenActivity
        // context; with any other context the click does nothing.
        if (fileAdapter.getItemCount() == maxFiles) {
            Toast
                    .makeText(
                            context,
                            BelsatroSettings.getString(R.string.belsatro_generic_error),
                            Toast.LENGTH_SHORT
                    )
                    .show();
            return;
        }
        if (context instanceof BelsatroScreenActivity) {
            final BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            activity.openFilePicker((data) -> {
                fetchFile(data, (fileData) -> {
                    // A null result ends the pick without a message.
                    if (fileData == null) {
                        return;
                    }
                    // check file is uploaded already
                    if (checkFileIsUploadAlready(fileData.first)) {
                        // This callback runs on the worker thread from fetchFile, so the toast is
                        // posted to the UI thread.
                        BelsatroWorkService.runOnUiThread(() -> {
                            Toast
                                    .makeText(
                                            context,
                                            BelsatroSettings.getString(R.string.belsatro_generic_error),
                                            Toast.LENGTH_SHORT
                                    )
                                    .show();
                        });
                    } else {
                        fetchFileUploadUrl(activity, fileData.first, fileData.second);
                    }
                });
            });
        }
    }
}
