/*
 * Exercises the image picker opened through setImageRequestID. Setup logs in anonymously; the test
 * then uploads eleven images and clears the local image lists so the picker lists from the server.
 * It then checks paging, an upload through the gallery row and the upload screen, deletion behind
 * a confirmation dialog, and picking. A PickImageListener registered under REQUEST_ID receives the
 * picked key, and the test removes it at the end. The helpers read the picker's adapter: images
 * skips items that are null, and holder scrolls to an image's row.
 */
package com.belsatro.sdk.activity.content.image.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The image picker opened with setImageRequestID: my images paged, upload, delete with confirmation, pick. */
@RunWith(RobolectricTestRunner.class)
public class SelectImageTest {

    /**
     * Ties the registered listener to the picker intent. The same id is used to register it, to
     * build the intent and to remove it.
     */
    private static final int REQUEST_ID = 6005;

    @Before
    public void setUp() {
        TestHost.startServer();
        // Loads the app data and waits for the anonymous login, because uploads and the listed
        // images belong to the current user, as stored reads them.
        BelsatroSDK.getBelsatroAppData().load();
        TestHost.waitFor("anonymous login", () -> BelsatroSettings.user().isLoggedIn());
    }

    @Test
    public void myImagesArePagedAndAnUploadShowsPickedOrDeleted() {
        // One image more than the server's page of 10; the picker starts from what the server lists.
        for (int i = 0; i < 11; i++) {
            // Each upload runs as a request with its own small image and a distinct title.
            new UploadImageRequest(0, picture(), "old " + i, "").runRequest();
        }
        // Waits until all eleven uploads are in the current user's local image list.
        TestHost.waitFor("the uploads", () -> stored() == 11);
        // Runs synchronously, so the lists are gone before the picker opens.
        BelsatroRealmHelper.transaction(realm -> {
            realm.where(BelsatroImageList.class).findAll().deleteAllFromRealm();
        }).runTransactionSync();

        // Holds the key handed to the listener. A cancel resets it to null.
        String[] picked = new String[1];
        PickImageListener requester = new PickImageListener() {
            @Override
            public void onImagePicked(String imageKey) {
                picked[0] = imageKey;
            }

            @Override
            public void onMultipleImagesPicked(String[] imageKeys) {
            }

            @Override
            public void onImagePickCanceled() {
                picked[0] = null;
            }

            @Override
            public void onImageUploadStarted() {
            }

            @Override
            public void onImageUploadFailed() {
            }
        };
        BelsatroSettings.image().addImagePickListener(REQUEST_ID, requester);
        Intent intent = new OnBelsatroContentClick().setImageRequestID(REQUEST_ID).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        BelsatroSelectImageFragment picker = fragment(screen);
        RecyclerView grid = screen.findViewById(R.id.select_image_recycler);
        // The first page holds 10 of the 11 uploads.
        TestHost.waitFor("the first page", () -> images(picker).size() == 10);
        // Scrolling to the last item makes the picker load the next page, which brings the count
        // to 11.
        grid.scrollToPosition(picker.imageAdapter.getItemCount() - 1);
        TestHost.waitFor("the second page", () -> images(picker).size() == 11);

        // Upload from the gallery row through the upload screen. The picked image is a plain path:
        // ImageView decodes file and content URIs with ImageDecoder, which this JVM does not let Robolectric run.
        picker.imageAdapter.galleryRow.performClick();
        // The gallery row has just started an activity for a result. A fresh PNG plays the picked
        // file.
        Uri gallery = picture();
        // Answers that request with RESULT_OK and the file's path as data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(gallery.getPath())));
        // The picker reacts to the result by starting the upload screen.
        Intent uploadIntent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("upload screen started", uploadIntent);
        BelsatroScreenActivity upload = Robolectric.buildActivity(BelsatroScreenActivity.class, uploadIntent).setup().get();
        TestHost.waitFor("upload screen", () -> upload.findViewById(R.id.belsatro_upload_image_button) != null);
        ((EditText) upload.findViewById(R.id.belsatro_upload_image_title_edit_text)).setText("Sunset");
        ((EditText) upload.findViewById(R.id.belsatro_upload_image_text_edit_text)).setText("Over the bay");
        upload.findViewById(R.id.belsatro_upload_image_button).performClick();
        // The upload shows in the grid as the twelfth image.
        TestHost.waitFor("the upload in the grid", () -> images(picker).size() == 12);
        // The first item after the header rows is the new upload, so uploads are placed first.
        BelsatroImageData sunset = picker.imageAdapter.getItem(picker.imageAdapter.getHeaderCount());
        assertEquals("Sunset", sunset.getTitle());
        assertEquals("Over the bay", sunset.getDescription());
        assertNotNull(ContentServer.upload(sunset.getImageKey()));
        // The picked file still exists and still has content after the upload.
        assertTrue("the picked file is left as it was", new File(gallery.getPath()).length() > 0);

        // Delete asks first: "no" keeps the image, "yes" deletes it.
        BelsatroImageData kept = images(picker).get(1);
        BelsatroImageData old = images(picker).get(2);
        // Indexes 1 and 2 are used because index 0 is the new upload, which is picked at the end.
        holder(grid, picker, kept).deleteLayout.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        holder(grid, picker, old).deleteLayout.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleted image must be gone both from the server and from the grid.
        TestHost.waitFor("the deletion", () -> ContentServer.upload(old.getImageKey()) == null && !keys(picker).contains(old.getImageKey()));
        // Twelve images minus the one deleted leaves 11.
        assertEquals(11, images(picker).size());
        assertTrue(keys(picker).contains(kept.getImageKey()));
        assertNotNull(ContentServer.upload(kept.getImageKey()));

        // A tap on an image hands it to the requester and closes the picker.
        holder(grid, picker, sunset).imageButton.performClick();
        // The tap hands the key to the requester and finishes the picker asynchronously.
        TestHost.waitFor("the picker to close", screen::isFinishing);
        assertEquals(sunset.getImageKey(), picked[0]);
        BelsatroSettings.image().removeImagePickListener(REQUEST_ID, requester);
    }

    /**
     * Scans all fragments and keeps the last picker that has a view. It waits until one is found.
     */
    private static BelsatroSelectImageFragment fragment(BelsatroScreenActivity screen) {
        BelsatroSelectImageFragment[] found = new BelsatroSelectImageFragment[1];
        TestHost.waitFor("the picker", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof BelsatroSelectImageFragment && f.getView() != null) found[0] = (BelsatroSelectImageFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Collects the adapter's items in order, skipping positions whose item is null.
     */
    private static List<BelsatroImageData> images(BelsatroSelectImageFragment picker) {
        List<BelsatroImageData> images = new ArrayList<>();
        for (int i = 0; i < picker.imageAdapter.getItemCount(); i++) {
            if (picker.imageAdapter.getItem(i) != null) images.add(picker.imageAdapter.getItem(i));
        }
        return images;
    }

    private static List<String> keys(BelsatroSelectImageFragment picker) {
        List<String> keys = new ArrayList<>();
        images(picker).forEach(image -> keys.add(image.getImageKey()));
        return keys;
    }

    /** The row of the image, scrolled into view. */
    private static AbstractImageRecyclerAdapter.ImageViewHolder holder(RecyclerView grid, BelsatroSelectImageFragment picker, BelsatroImageData image) {
        // The search starts after the header rows and moves past null items. It asserts that the
        // image was found before scrolling to its row.
        int row = picker.imageAdapter.getHeaderCount();
        while (row < picker.imageAdapter.getItemCount() && (picker.imageAdapter.getItem(row) == null
                || !image.getImageKey().equals(picker.imageAdapter.getItem(row).getImageKey()))) {
            row++;
        }
        assertTrue("image in the grid", row < picker.imageAdapter.getItemCount());
        grid.scrollToPosition(row);
        int position = row;
        // The row is bound only after the scroll lays it out, so the test waits for its holder.
        TestHost.waitFor("the row", () -> grid.findViewHolderForAdapterPosition(position) != null);
        return (AbstractImageRecyclerAdapter.ImageViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    /**
     * Counts the images in the current user's local list, or 0 when that user has no list yet.
     */
    private static int stored() {
        Integer count = BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageList list = BelsatroImageList.getImageList(realm, BelsatroSettings.user().getMyUserKey());
            return list == null ? 0 : list.getImages().size();
        }).getData();
        return count;
    }

    /** A new small PNG file. */
    private static Uri picture() {
        // Each call writes a new 40 by 30 RGB PNG to its own temp file. An IOException is rethrown
        // unchecked.
        try {
            File file = File.createTempFile("picture", ".png");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            return Uri.fromFile(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
