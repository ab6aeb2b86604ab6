/*
 * Shows one contest participant for editing and writes the edited title back to the Realm
 * database. updateContent loads the participant for the given key asynchronously and fills the
 * image, title and video URL through onParticipantLoaded. If the key is empty or no participant is
 * found, it clears the fields and hides the card instead. participantKey is the shared state: it
 * is non-null only while a loaded participant is shown, and commitTitleChange uses it to decide
 * what to save. A commit runs before each new load and in onDestroy, so a typed title is stored
 * before the fields are replaced or the fragment ends.
 */
package com.belsatro.sdk.activity.contest.create;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

public class EditContestParticipantFragment extends BelsatroContentFragment {

    public CardView card;
    public ImageView imageView;
    public EditText titleInput;
    public EditText videoUrlInput;

    /**
     * Key of the participant whose fields are on screen. It is null while nothing is shown or a
     * load is pending, and then commitTitleChange does nothing.
     */
    @Nullable
    public String participantKey;

    @Override
    public int getLayout() {
        return R.layout.edit_contest_participant_fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commitTitleChange();
    }

    @Override
    public void onLayoutCreated(View view, @Nullable Bundle savedInstanceState) {
        card = view.findViewById(R.id.edit_contest_participant_card);
        imageView = view.findViewById(R.id.edit_contest_participant_image);
        titleInput = view.findViewById(R.id.edit_contest_participant_title);
        videoUrlInput = view.findViewById(R.id.edit_contest_participant_video_url);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // This runs while participantKey still names the previous participant, so that
        // participant's edited title is saved before the fields are overwritten or cleared.
        commitTitleChange();
        participantKey = bundle.getString("intent_participant_key");
        // An absent or empty key shows nothing. The key becomes null so no later commit targets
        // it, and the card is hidden with its fields emptied.
        if (TextUtils.isEmpty(participantKey)) {
            participantKey = null;
            card.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
            titleInput.setText("");
            videoUrlInput.setText("");
        } else {
            // The load is asynchronous, so the fields keep their old contents until
            // onParticipantLoaded runs. The key is only set once the load has finished, so the
            // old contents are never saved onto this participant.
            String key = participantKey;
            participantKey = null;
            BelsatroRealmHelper.read(r -> BelsatroParticipantData.getContestParticipant(r, key))
                    .onResult(p -> {
                        participantKey = key;
                        onParticipantLoaded(p);
                    })
                    .runTransactionAsync();
        }
    }

    public void onParticipantLoaded(BelsatroParticipantData participant) {
        // No stored participant matches the key, so the screen is cleared and hidden as for an
        // empty key. participantKey keeps the requested key, but saveParticipantTitle returns
        // early while no participant exists for it.
        if (participant == null) {
            card.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
            titleInput.setText("");
            videoUrlInput.setText("");
            return;
        }
        // load the participant image
        participant.getImageChooser().to(imageView);
        if (participant.getImage() != null) {
            // size the image view to a 1:1 aspect ratio
            int width = imageView.getWidth();
            // The width is zero before the view has been laid out. The listener waits for a layout
            // pass, sizes the view from its real width and then removes itself so it runs once.
            if (width == 0) {
                // width not known yet, wait for layout
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // images with aspect ratio as 1:1
                        int width = imageView.getWidth();
                        BelsatroUtil.image(imageView).setupViewHeight(1d, width,null);
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else {
                BelsatroUtil.image(imageView).setupViewHeight(1d, width, null);
            }
        }
        d("updating participant[%s]: %s", participantKey, participant.getTitle());
        titleInput.setText(participant.getTitle());
        if (participant.getVideo() != null) {
            videoUrlInput.setText(participant.getVideo().getUrl());
        } else {
            videoUrlInput.setText("");
        }
        card.setVisibility(View.VISIBLE);
    }

    public void commitTitleChange() {
        String participantId = participantKey;
        if (participantId == null) {
            return;
        }
        // The text is read here on the calling thread. Only the captured string and key reach the
        // background transaction.
        String title = titleInput.getText().toString();
        // Commit the participant title change in the background.
        BelsatroRealmHelper.transaction(r -> { saveParticipantTitle(participantId, title, r); })
                .onSuccess(() -> eb.dispatchEvent(45))
                .runTransactionAsync();
    }

    /**
     * Looks up the participant by id in the given Realm and updates its title. A write transaction
     * must be open because copyToRealmOrUpdate needs one; commitTitleChange runs this inside
     * BelsatroRealmHelper.transaction.
     */
    public static void saveParticipantTitle(String participantId, String newTitle, Realm realm) {
        BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantId);
        if (participant == null) {
            return;
        }
        String oldTitle = participant.getTitle();
        // The title is left alone when both titles are empty or when they are equal. For example,
        // old "A" and new "A" keeps the title, old "A" and new "" sets it to "", and old "" and
        // new "" is skipped.
        if (!CTextUtils.isEmpty(newTitle) || !CTextUtils.isEmpty(oldTitle)) {
            if (newTitle == null || !newTitle.equals(oldTitle)) {
                participant.setTitle(newTitle);
            }
        }
        realm.copyToRealmOrUpdate(participant);
    }

}
