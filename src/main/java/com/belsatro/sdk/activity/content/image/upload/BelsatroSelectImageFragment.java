/*
 * Shows the signed-in user's uploaded images in a grid and lets the user pick one or several, or
 * add a new one with the camera or a gallery picker. onCreate registers the result launchers, and
 * onLayoutCreated reads the options from the arguments, registers imagePickListener with the image
 * service under instanceRequestId, builds the adapter and starts the first fetch. Each fetch ends
 * in updateContent, which rebuilds the grid from the cached list in Realm. A camera or gallery
 * result opens the upload screen with instanceRequestId, and its outcome comes back through
 * imagePickListener. The final choice is reported under selectRequestId by onOkClick,
 * externalPickListener or pressBack, and onDestroy removes the listener.
 */
package com.belsatro.sdk.activity.content.image.upload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.image.DeleteImage;
import com.belsatro.sdk.service.web.request.user.FetchMyImages;
import com.belsatro.sdk.util.adapter.OnFetchMoreListener;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BelsatroSelectImageFragment extends BelsatroContentFragment {

    /**
     * Id under which the outcome is reported to the image service for the caller. When arguments
     * exist but lack the key, it is reset to 404 as well.
     */
    public int selectRequestId = 404;
    /**
     * Random per-instance id. It registers imagePickListener and is handed to the upload screen,
     * so that screen's upload results are routed back to this fragment rather than to the caller.
     */
    public final int instanceRequestId = UUID.randomUUID().toString().hashCode();

    public ActivityResultLauncher<Intent> cameraLauncher;
    public ActivityResultLauncher<Intent> galleryLauncher;
    public ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;
    public ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * MediaStore row created by openCamera before the camera is launched. onCameraResult reads it
     * on success, and deletes it and sets it to null on failure or cancel.
     */
    public Uri cameraImageUri;
    public ImageGridAdapter imageAdapter;
    public SwipeRefreshLayout refreshLayout;
    public String contestKey;
    /**
     * Stays null unless the arguments contain intent_max_select_count, and is handed to the
     * adapter as it is.
     */
    public Integer maxSelectCount;
    public boolean allowEmpty = false;
    public boolean allowTitle = true;
    public boolean allowText = true;
    public boolean cameraOnly = false;
    public boolean galleryOnly = false;
    public boolean allowDelete = true;
    public boolean allowMultiSelect = false;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult has to be called before the fragment is started, so all four
        // launchers are created here and not when a row is tapped.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraPermissionResult);
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);
        pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onGalleryUriResult);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
    }

    @Override
    public final int getLayout() {
        return R.layout.select_image_fragment;
    }

    @Override
    public final void onDestroy() {
        BelsatroSettings.image().removeImagePickListener(instanceRequestId, imagePickListener);
        super.onDestroy();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // A message with what 4 stops the spinner and reloads the grid from the database. Every
        // message, handled or not, is also passed on to the superclass.
        switch (msg.what) {
            case 4:
                refreshLayout.setRefreshing(false);
                updateContent();
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {

        // Read options from the arguments
        String[] previouslySelected = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            contestKey = bundle.getString("intent_contest_key");
            selectRequestId = bundle.getInt("intent_select_image_request_id", 404);
            allowEmpty = bundle.getBoolean("intent_allow_empty", allowEmpty);
            allowMultiSelect = bundle.getBoolean("intent_allow_multi_select", allowMultiSelect);
            allowTitle = bundle.getBoolean("intent_allow_title", allowTitle);
            allowText = bundle.getBoolean("intent_allow_text", allowText);
            allowDelete = bundle.getBoolean("intent_allow_delete", allowDelete);
            cameraOnly = bundle.getBoolean("intent_camera_only", cameraOnly);
            galleryOnly = bundle.getBoolean("intent_gallery_only", galleryOnly);
            // containsKey is checked first, so the 0 default is never stored and maxSelectCount
            // stays null when the key is missing.
            if (bundle.containsKey("intent_max_select_count")) {
                maxSelectCount = bundle.getInt("intent_max_select_count", 0);
            }
            // cameraOnly is tested first, so when both flags are set only the camera opens. Either
            // flow starts before the adapter exists, and its result arrives later through the
            // launchers.
            if (cameraOnly) {
                if (getActivity() != null) {
                    openCamera();
                }
            } else if (galleryOnly) {
                onGalleryClick(null);
            }
            previouslySelected = bundle.getStringArray("intent_selected");
        }

        // The log tag includes instanceRequestId, so logs from several open pickers can be told
        // apart.
        setLogTag("SI-" + instanceRequestId);
        d("SelectImage for requestID: %s", selectRequestId);

        // Registered before the grid is built, so upload results for this instance are not missed.
        // onDestroy removes it under the same id.
        BelsatroSettings.image().addImagePickListener(instanceRequestId, imagePickListener);

        // Initialize RefreshLayout
        refreshLayout = layout.findViewById(R.id.select_images_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        BelsatroUtil.color().setupSwipeColors(refreshLayout);

        RecyclerView recyclerView = layout.findViewById(R.id.select_image_recycler);

        imageAdapter = new ImageGridAdapter(getActivity(), allowEmpty, instanceRequestId);
        imageAdapter.setFetchMoreListener(fetchMoreListener);
        imageAdapter.setEdit(allowDelete);
        imageAdapter.cameraRow.setOnClickListener(this::onCameraClick);
        imageAdapter.galleryRow.setOnClickListener(this::onGalleryClick);
        imageAdapter.setPickImageListener(externalPickListener);
        imageAdapter.setSelectMultipleAllowed(allowMultiSelect);
        imageAdapter.setMaxSelectCount(maxSelectCount);
        imageAdapter.setOnImageDeleteListener(this::confirmDelete);
        // Earlier selections are restored by marking the hashCode of each key, the same id used
        // whenever an item is selected elsewhere in this class. Null keys are skipped.
        if (previouslySelected != null) {
            for (String imageKey : previouslySelected) {
                if (imageKey != null) {
                    imageAdapter.onItemSelected(true, imageKey.hashCode());
                }
            }
        }

        final GridLayoutManager gridLayoutManager = imageAdapter.getGridLayoutManager(layout.getContext());

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(imageAdapter);
        recyclerView.addItemDecoration(new PaddingItemDecoration(
                BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one),
                imageAdapter.getColumnCount(),
                allowEmpty ? 1 : 2));

        // Marks the adapter as loading at the position after the current items until the first
        // fetch finishes. updateContent clears this with setLoading(false).
        imageAdapter.setLoading(imageAdapter.getRealItemCount(), true, true);
        imageAdapter.notifyDataSetChanged();
        // Fetches with no paging token, the same call the pull-to-refresh listener makes. Later
        // pages come through fetchMoreListener.
        loadImages(null);
        if (cameraOnly || galleryOnly) {
            // In camera-only or gallery-only mode the grid stays behind the loading phase while
            // the external flow runs.
            startLoadingPhase();
        }
    }

    @Override
    public final void onOkClick() {
        // If the layout was never built, the screen closes without reporting anything.
        if (imageAdapter == null) {
            finish();
            return;
        }

        Set<BelsatroImageData> chosenImages = imageAdapter.getSelected();

        // In single-select mode, 0 chosen reports a cancel and 1 chosen reports that key (or a
        // cancel when the entry is null). Multi-select mode, or more than one entry in
        // single-select mode, goes to the multiple-images branch.
        if (!allowMultiSelect && chosenImages.size() == 0) {
            i("No images selected");
            BelsatroSettings.image().onImageSaveCanceled(selectRequestId);
        } else if (!allowMultiSelect && chosenImages.size() == 1) {
            BelsatroImageData data = chosenImages.iterator().next();
            i("One image selected");
            if (data != null) {
                BelsatroSettings.image().onImagePicked(selectRequestId, data.getImageKey());
            } else {
                BelsatroSettings.image().onImageSaveCanceled(selectRequestId);
            }
        } else {
            i("%d images selected", chosenImages.size());
            // The array is sized to the whole set and null entries are skipped, so their slots
            // stay null at the end. Three chosen with one null gives [a, b, null].
            String[] keys = new String[chosenImages.size()];
            int i = 0;
            for (BelsatroImageData image : chosenImages) {
                if (image != null) {
                    keys[i++] = image.getImageKey();
                }
            }
            BelsatroSettings.image().onMultipleImagesSelected(selectRequestId, keys);
        }

        finish();
    }

    @Override
    public final void pressBack() {
        // Reports a cancel before leaving, so a caller waiting on selectRequestId always gets an
        // answer when the user backs out.
        BelsatroSettings.image().onImageSaveCanceled(selectRequestId);
        super.pressBack();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle data) {
        // The grid is not loaded in camera-only or gallery-only mode.
        if (!cameraOnly && !galleryOnly) {
            String myUserKey = BelsatroSettings.user().getMyUserKey();
            // Reads the current user's image list inside a Realm transaction. copyFromRealm makes
            // unmanaged copies that are still usable in the result callback after the transaction
            // ends, and the list's next token is stored for paging.
            BelsatroRealmHelper.transaction(db -> {
                BelsatroImageList imageList = BelsatroImageList.getImageList(db, myUserKey);
                if (imageList != null) {
                    imageList = db.copyFromRealm(imageList);
                    imageAdapter.setNextToken(imageList.getNextToken());
                    RealmSet<BelsatroImageData> dataList = imageList.getImages();
                    if (dataList != null) {
                        return new ArrayList<>(dataList);
                    }
                }
                return null;
            }).onResult(images -> {
                // The adapter is cleared and refilled each time, so the grid always matches the
                // cached list. A missing list leaves the grid empty.
                imageAdapter.clear();
                if (images != null) {
                    for (BelsatroImageData image : images) {
                        imageAdapter.add(image);
                    }
                }
                imageAdapter.setLoading(false);
                imageAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }).runTransactionAsync();
        }
    }

    /**
     * Does nothing when the fragment is detached. Yes calls deleteImage, and No or back only
     * cancels the dialog.
     */
    public final void confirmDelete(String imageID) {

        Context context = getContext();
        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(BelsatroSettings.getString(R.string.belsatro_delete_image_title))
                .setMessage(BelsatroSettings.getString(R.string.belsatro_delete_image_text))
                .setPositiveButton(R.string.belsatro_yes, (DialogInterface.OnClickListener) (dialog, id) -> deleteImage(dialog, imageID))
                .setNegativeButton(R.string.belsatro_no, (dialog, id) -> dialog.cancel())
                .setCancelable(true);

        alertDialog.create().show();
    }

    public final void deleteImage(DialogInterface dialog, String imageID) {
        // NOT_FOUND reloads the grid just as success does, so an image already removed on the
        // server disappears from the grid too.
        new DeleteImage(imageID)
                .setOnErrorListener(errorCode -> {
                    switch (errorCode) {
                        case OkWeb.NOT_FOUND:
                            updateContent();
                            break;
                    }
                })
                .setOnAfterRequestListener(success -> {
                    if (success) {
                        updateContent();
                    } else {
                        // On failure a toast is shown. If the fragment is detached, this return
                        // also skips startContentPhase below.
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        Toast.makeText(context, R.string.belsatro_generic_error, Toast.LENGTH_SHORT).show();
                    }
                    startContentPhase();
                }).runRequest();
        // These run right after the request is started, not after it ends. The loading phase set
        // here ends in startContentPhase in the after-request listener.
        dialog.dismiss();
        startLoadingPhase();
    }

    /**
     * Given to the adapter for taps on an image in single-select mode and on the empty row, which
     * passes a null key. Only onImagePicked acts: it reports the key under selectRequestId and
     * closes the screen.
     */
    public final PickImageListener externalPickListener = new PickImageListener() {
        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {

        }

        @Override
        public void onImagePicked(String imageKey) {
            BelsatroSettings.image().onImagePicked(selectRequestId, imageKey);
            finish();
        }

        @Override
        public void onImagePickCanceled() {

        }

        @Override
        public void onImageUploadStarted() {

        }

        @Override
        public void onImageUploadFailed() {

        }
    };

    /**
     * Called by the adapter with the stored next token to fetch the next page.
     */
    public final OnFetchMoreListener fetchMoreListener = this::loadImages;

    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadImages(null);

    public final void loadImages(String next) {
        // The spinner turns on here and off in onFetchFinished. A failed fetch leaves the grid
        // unchanged.
        refreshLayout.setRefreshing(true);
        new FetchMyImages(next)
                .setOnAfterRequestListener(this::onFetchFinished)
                .runRequest();
    }

    public final void onFetchFinished(boolean success) {
        refreshLayout.setRefreshing(false);
        if (success) updateContent();
    }

    /**
     * Receives upload results for instanceRequestId from the upload screen started by the camera
     * and gallery callbacks. It updates the grid and does not report to the caller.
     */
    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePickCanceled() {
            d("onImagePickCanceled");
            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onImagePicked(String imageKey) {
            d("onImagePicked: %s", imageKey);
            imageAdapter.setLoading(false);

            BelsatroRealmHelper.transaction(db -> {
                BelsatroImageData data = BelsatroImageData.getImage(db, imageKey);
                // Returns an unmanaged copy, or null when the key has no record.
                return data != null ? db.copyFromRealm(data) : data;
            }).onResult(data -> {
                if (data != null) {
                    // Inserted at getHeaderCount(), so the new image is the first item after the
                    // header rows. It is auto-selected only in multi-select mode.
                    imageAdapter.add(imageAdapter.getHeaderCount(), data);
                    if (allowMultiSelect) {
                        imageAdapter.onItemSelected(true, imageKey.hashCode());
                    }
                }
                imageAdapter.notifyDataSetChanged();
            }).runTransactionAsync();
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
            d("onMultipleImagesPicked: %s", Arrays.toString(imageKeys));
            imageAdapter.setLoading(false);

            // Keys with no stored record are skipped. Every image that is found is inserted after
            // the headers and selected, whatever allowMultiSelect is set to.
            BelsatroRealmHelper.read(db -> {
                List<BelsatroImageData> imageDataList = new ArrayList<>();
                for (String key : imageKeys) {
                    BelsatroImageData data = BelsatroImageData.getImage(db, key);
                    if (data != null) {
                        imageDataList.add(db.copyFromRealm(data));
                    }
                }
                return imageDataList;
            }).onResult(dataList -> {
                if (dataList != null) {
                    for (BelsatroImageData data : dataList) {
                        imageAdapter.add(imageAdapter.getHeaderCount(), data);
                        imageAdapter.onItemSelected(true, data.getImageKey().hashCode());
                    }
                    imageAdapter.notifyDataSetChanged();
                }
            }).runTransactionAsync();
        }

        @Override
        public void onImageUploadStarted() {
            d("onImageUploadStarted");
            // Shows a loading item in the first position after the headers while the upload runs.
            imageAdapter.setLoading(imageAdapter.getHeaderCount(), true, true);
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onImageUploadFailed() {
            imageAdapter.setLoading(false);
        }
    };


    public final void onCameraClick(View v) {
        if (getActivity() == null) {
            return;
        }
        openCamera();
    }

    /**
     * v is unused, and onLayoutCreated calls this with null.
     */
    public final void onGalleryClick(View v) {
        d("onGalleryClick");
        // Use built-in picker if available
        if (ActivityResultContracts.PickVisualMedia.Companion.isPhotoPickerAvailable(BelsatroSettings.getContext())) {
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ImagePickerConstants.imageMediaType)
                    .build();
            pickMediaLauncher.launch(request);
            return;
        }
        // Otherwise fall back to the document picker
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        galleryLauncher.launch(intent);
    }

    public final void onCameraResult(ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        Context context = getActivity();
        if (context == null) {
            return;
        }
        d("onCameraResultCallback");
        Uri uri = null;
        // The photo is at cameraImageUri, passed as EXTRA_OUTPUT, so the returned intent is not
        // read.
        if (resultCode == Activity.RESULT_OK) {
            uri = cameraImageUri;
            // Broadcasts a media scan for the new photo's Uri.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            context.sendBroadcast(mediaScanIntent);
        } else {
            if (cameraImageUri != null) {
                // Removes the empty MediaStore row that openCamera created, so a cancelled capture
                // leaves no blank entry behind.
                context.getContentResolver().delete(cameraImageUri, null, null);
                cameraImageUri = null;
            }
            // In camera-only or gallery-only mode, a cancelled source leaves no list to return to,
            // so the screen closes.
            if (cameraOnly || galleryOnly) {
                finish();
            }
        }
        if (uri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                d("onImageSelected[%s]", uri.toString());

                // The upload screen gets instanceRequestId, not selectRequestId, so its result
                // comes back to imagePickListener.
                Intent intent = new BelsatroUploadImageFragment.UploadIntentBuilder()
                        .setRequestID(instanceRequestId)
                        .setUri(uri)
                        .setContestKey(contestKey)
                        .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                        .setAllowTitle(allowTitle)
                        .setAllowText(allowText)
                        .build(activity);

                activity.startActivity(intent);
            }
        }
    }

    public final void onGalleryResult(ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        Intent data = activityResult.getData();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        d("onGalleryResultCallback");
        Uri uri = null;
        // A Uri is used only with RESULT_OK and non-null data. Anything else closes the screen in
        // camera-only or gallery-only mode.
        if (resultCode == Activity.RESULT_OK && data != null) {
            uri = data.getData();
        }
        if (uri != null) {
            Activity baseActivity = getActivity();
            if (baseActivity != null) {
                d("onImageSelected[%s]", uri.toString());

                Intent intent = new BelsatroUploadImageFragment.UploadIntentBuilder()
                        .setRequestID(instanceRequestId)
                        .setUri(uri)
                        .setContestKey(contestKey)
                        .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                        .setAllowTitle(allowTitle)
                        .setAllowText(allowText)
                        .build(baseActivity);

                baseActivity.startActivity(intent);
            }
        } else if (cameraOnly || galleryOnly) {
            finish();
        }
    }

    public final void onGalleryUriResult(Uri uri) {
        if (uri != null) {
            d("onGalleryResultCallback: %s", uri);
        } else {
            w("onGalleryResultCallback: null");
        }
        if (uri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                d("onImageSelected[%s]", uri.toString());

                Intent intent = new BelsatroUploadImageFragment.UploadIntentBuilder()
                        .setRequestID(instanceRequestId)
                        .setUri(uri)
                        .setContestKey(contestKey)
                        .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                        .setAllowTitle(allowTitle)
                        .setAllowText(allowText)
                        .build(activity);

                activity.startActivity(intent);
            }
        } else if (cameraOnly || galleryOnly) {
            finish();
        }
    }

    public final void onCameraPermissionResult(Map<String, Boolean> result) {
        d("request [CAMERA] permission result: %s", result);
        // One denied permission counts as failure. Before Android Q, {CAMERA=true,
        // WRITE_EXTERNAL_STORAGE=false} also fails. When all are granted, openCamera runs again,
        // re-checks them and goes on.
        if (result.containsValue(false)) {
            w("Camera request permission not granted");
            if (cameraOnly || galleryOnly) {
                finish();
            }
        } else {
            openCamera();
        }
    }

    public final void openCamera() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        d("openCamera");

        // Before Android Q, both camera and storage-write permissions are needed and both are
        // requested together even if one is already granted. From Q on, only the camera permission
        // is checked.
        boolean needsCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean needsWriteExternalStorage = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            needsWriteExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (needsCamera || needsWriteExternalStorage) {
                permissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return;
            }
        } else if (needsCamera) {
            permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
            return;
        }

        // Only apps that handle ACTION_IMAGE_CAPTURE are considered. If there are none, the method
        // returns without launching anything.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (!activities.isEmpty()) {

            // A random UUID keeps file names distinct, and the suffix comes from the image_format
            // string resource.
            String filename = "image_" + UUID.randomUUID().toString() + BelsatroSettings.getString(R.string.image_format);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            // Creates the MediaStore row first and passes its Uri as EXTRA_OUTPUT, so the camera
            // writes the photo there and onCameraResult reads it from cameraImageUri.
            cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            cameraLauncher.launch(intent);
        }
    }
}
