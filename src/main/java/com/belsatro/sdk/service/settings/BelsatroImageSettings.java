/*
 * Listeners are grouped by request id in one SparseArray, and every access to it is synchronized
 * on the array. To dispatch, the matching list is copied under the lock and the calls are posted
 * to the UI thread. This way callbacks run without holding the lock and may add or remove
 * listeners safely.
 */
package com.belsatro.sdk.service.settings;

import android.util.SparseArray;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.PickImageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes image pick and upload events to the listeners registered under the pick's request id.
 * Listeners are called on the UI thread.
 */
public class BelsatroImageSettings {

    /**
     * SparseArray is not thread-safe, which is why every read and write below is inside
     * synchronized (listeners).
     */
    private final SparseArray<List<PickImageListener>> listeners = new SparseArray<>();

    public void addImagePickListener(int requestId, PickImageListener listener) {
        synchronized (listeners) {
            List<PickImageListener> list = listeners.get(requestId);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(requestId, list);
            }
            // Adding a listener twice for the same id is ignored, so each event reaches it only
            // once.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeImagePickListener(int requestId, PickImageListener listener) {
        synchronized (listeners) {
            List<PickImageListener> list = listeners.get(requestId);
            if (list != null) {
                // The list is kept even when it becomes empty, and dispatch treats an empty list
                // the same as a missing one.
                list.remove(listener);
            }
        }
    }

    public void onImagePicked(int requestId, String imageKey) {
        dispatch(requestId, listener -> listener.onImagePicked(imageKey));
    }

    public void onMultipleImagesSelected(int requestId, String[] imageKeys) {
        dispatch(requestId, listener -> listener.onMultipleImagesPicked(imageKeys));
    }

    /**
     * This maps to the listener's onImagePickCanceled.
     */
    public void onImageSaveCanceled(int requestId) {
        dispatch(requestId, PickImageListener::onImagePickCanceled);
    }

    public void onImageUploadStarted(int requestId) {
        dispatch(requestId, PickImageListener::onImageUploadStarted);
    }

    public void onImageUploadFailed(int requestId) {
        dispatch(requestId, PickImageListener::onImageUploadFailed);
    }

    private void dispatch(int requestId, PickEvent event) {
        final List<PickImageListener> targets;
        synchronized (listeners) {
            List<PickImageListener> list = listeners.get(requestId);
            // With no listeners for the id, nothing is posted to the UI thread.
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy is taken so that changes made during or after the loop cannot disturb the
            // iteration.
            targets = new ArrayList<>(list);
        }
        BelsatroWorkService.runOnUiThread(() -> {
            for (PickImageListener listener : targets) {
                event.send(listener);
            }
        });
    }

    /**
     * It lets each public method pick which callback the shared dispatch loop invokes.
     */
    private interface PickEvent {
        void send(PickImageListener listener);
    }
}
