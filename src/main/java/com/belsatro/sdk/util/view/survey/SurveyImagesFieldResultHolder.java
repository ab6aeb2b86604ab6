/*
 * Handles an image-type survey field: it keeps the picked images in a horizontal list, opens the
 * content picker to add more, and turns the list into image keys for the answer. updateInput must
 * run first, because it creates imageAdapter and errorMessageField and registers this holder as
 * the pick listener under the hash of fieldID; the other methods use those fields without null
 * checks. Picked keys come in through the PickImageListener callbacks, which read the image
 * records from Realm asynchronously and add them to the list in the result callback. After each
 * change the required marker is refreshed.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class SurveyImagesFieldResultHolder extends BelsatroSurveyFieldResultHolder implements PickImageListener {

    private ImageRecyclerAdapter imageAdapter;
    /**
     * Taken from the input's max. A value of 1 turns off multi-select in the picker; any other
     * value allows it, with this value as the limit.
     */
    private int maxImages;
    private TextView errorMessageField;

    public SurveyImagesFieldResultHolder(View itemView, ArticleFieldData field, String surveyID) {
        super(itemView, field, surveyID);
    }

    private void updateRequiredImage() {
        // The required marker counts as filled once at least one real image is in the adapter, and
        // as unfilled again when the last one is deleted.
        boolean fill = imageAdapter.getRealItemCount() != 0;
        updateIsRequiredImage(fill);
    }

    public void deleteImage(String imageKey) {
        // Keys that CTextUtils reports as empty are ignored and leave the list and the marker
        // untouched.
        if(CTextUtils.isEmpty(imageKey)) {
            return;
        }
        imageAdapter.remove(imageKey);
        imageAdapter.notifyDataSetChanged();
        updateRequiredImage();
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        // The record key joins the survey key and the field ID; for example, "s1" and "f2" give
        // "s1f2", so each field of a survey has its own answer key.
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        data.setValues(getValues());
        return data;
    }

    public RealmList<String> getValues() {
        RealmList<String> selected = new RealmList<>();
        // Walks only the real items, from index 0 up to getRealItemCount, and skips null items, so
        // the keys keep the adapter's order.
        for(int x = 0; x < imageAdapter.getRealItemCount(); x++) {
            BelsatroImageData idata = imageAdapter.getItem(x);
            if(idata == null) {
                continue;
            }
            selected.add(idata.getImageKey());
        }
        return selected;
    }

    @Override
    public void hideError() {
        errorMessageField.setVisibility(View.GONE);
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        if(answerData == null) {
            return;
        }
        // Stored image records are appended in order straight away. Each stored value key then
        // goes through onImagePicked, which loads it asynchronously and inserts it at position 0
        // later.
        if(!answerData.getImages().isEmpty()) {
            for(BelsatroImageData idata : answerData.getImages()) {
                imageAdapter.add(idata);
            }
        }
        if(!answerData.getValues().isEmpty()) {
            for(String val : answerData.getValues()) {
                onImagePicked(val);
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImagePickCanceled() {

    }

    @Override
    public void onImagePicked(String imageKey) {
        QLog.d(TAG, "Survey image[%s] picked", imageKey);
        // The lookup runs off the calling flow. A found record is copied out of Realm with
        // copyFromRealm, so the adapter holds an unmanaged object instead of a live Realm one.
        BelsatroRealmHelper.read(realm -> {
            BelsatroImageData data = BelsatroImageData.getImage(realm, imageKey);
            if(data != null) {
                data = realm.copyFromRealm(data);
            }
            return data;
        }).onResult(data -> {
            if(data != null) {
                imageAdapter.add(0, data);
            }
            // Loading is cleared even when no record was found for the key, so the state set by
            // onImageUploadStarted does not stay on screen.
            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
            updateRequiredImage();
        }).runTransactionAsync();
    }

    @Override
    public void onImageUploadFailed() {
        imageAdapter.setLoading(false);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImageUploadStarted() {
        // Shows a loading state until onImagePicked, onMultipleImagesPicked or onImageUploadFailed
        // clears it.
        imageAdapter.setLoading(0, true, true);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMultipleImagesPicked(String[] images) {
        // A multi-pick replaces the whole list. The adapter is cleared at once, and each found
        // image is later inserted at position 0, so keys [a, b, c] end up shown as c, b, a. Keys
        // with no record are dropped.
        imageAdapter.clear();
        BelsatroRealmHelper.read(realm -> {
            List<BelsatroImageData> data = new ArrayList<>();
            for(String key : images) {
                BelsatroImageData result = BelsatroImageData.getImage(realm, key);
                if(result != null) {
                    data.add(realm.copyFromRealm(result));
                }
            }
            return data;
        }).onResult(data -> {
            if(data != null) {
                for(BelsatroImageData idata : data) {
                    imageAdapter.add(0, idata);
                }
            }
            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
            updateRequiredImage();
        }).runTransactionAsync();
    }


    @Override
    public void showError(String error) {
        // The error text is shown only for required fields; for optional fields this call does
        // nothing.
        if(isRequired) {
            errorMessageField.setVisibility(View.VISIBLE);
            errorMessageField.setText(error);
        }
    }

    @Override
    public void updateInput(View root, BelsatroInputData inputData) {
        this.maxImages = inputData.getMax();
        errorMessageField = root.findViewById(R.id.survey_field_error_text);
        errorMessageField.setVisibility(View.GONE);
        ImageView add = root.findViewById(R.id.survey_field_image_add_button_icon);
        add.setOnClickListener(view -> {
            // The array is sized by getRowCount but filled by index only up to getRealItemCount.
            // Slots with no image key stay null.
            String[] selectedKeys = new String[imageAdapter.getRowCount()];
            for(int x = 0; x < imageAdapter.getRealItemCount(); x++) {
                BelsatroImageData idata = imageAdapter.getItem(x);
                if(idata == null) {
                    continue;
                }
                selectedKeys[x] = idata.getImageKey();
            }

            // The request ID is the hash of fieldID, the same value the listener is registered
            // under below, so the picker's results come back to this holder.
            new OnBelsatroContentClick()
                    .setImageRequestID(fieldID.hashCode())
                    .setMultiSelectAllowed(maxImages != 1)
                    .setMaxSelectCount(maxImages)
                    .setEmptyAllowed(false)
                    .setSelected(selectedKeys)
                    .openContent();
        });
        BelsatroSettings.image().addImagePickListener(fieldID.hashCode(), this);

        RecyclerView recycler = root.findViewById(R.id.survey_field_images_recycler);
        int size = BelsatroSettings.getDimensionPixelSize(R.dimen.survey_images_size);
        int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
        recycler.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new SurveyImageAdapter(size, padding);
        // Spaces the cells using margin_one and the adapter's own column count.
        recycler.addItemDecoration(
                new PaddingItemDecoration(
                        BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one),
                        imageAdapter.getColumnCount(), 0
                )
        );
        // Edit mode lets the user delete images; each delete goes through deleteImage, which also
        // refreshes the required marker.
        imageAdapter.setEdit(true);
        imageAdapter.setOnImageDeleteListener(this::deleteImage);

        recycler.setAdapter(imageAdapter);
    }

}
