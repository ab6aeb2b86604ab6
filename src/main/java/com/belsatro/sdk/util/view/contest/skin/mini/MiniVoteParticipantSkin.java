/*
 * Builds a compact participant card from its own layout, with image, name, vote-count stars and
 * one vote button. createView registers the image, title and star components with the parent skin
 * and keeps the button. onUpdate decides the button's state inside an asynchronously run Realm
 * read transaction. The button offers a normal vote when that is allowed, else buying more votes
 * when that is allowed, else a disabled voted state tinted gold or green by whether paid votes
 * exist. The lifecycle overrides only call the parent.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.ParticipantSkinUtils;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinImage;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinTitle;
import com.belsatro.sdk.util.view.contest.skin.component.ParticipantSkinVoteCountStar;

public class MiniVoteParticipantSkin extends AbstractParticipantSkin {

    /**
     * Set in createView and used by onUpdate, so createView must run first.
     */
    private Button voteButton;

    @Override
    public View createView(Context context) {
        // Inflated with a null parent, so the attach flag has no effect and the inflated root is
        // returned.
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_mini_vote, null, true);
        voteButton = view.findViewById(R.id.participant_skin_mini_vote_button);
        registerComponent(new ParticipantSkinImage(view.findViewById(R.id.participant_skin_mini_vote_image)));
        registerComponent(new ParticipantSkinTitle(view.findViewById(R.id.participant_skin_mini_vote_name)));
        // The green and gold stamp views become the star component's free and paid vote stars.
        registerComponent(new ParticipantSkinVoteCountStar(
                view.findViewById(R.id.participant_skin_mini_vote_star_green_stamp),
                view.findViewById(R.id.participant_skin_mini_vote_star_gold_stamp)));
        return view;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        super.onStop(owner);
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData data) {
        // canShowNormalVoteButton needs a Realm instance, so it runs inside
        // BelsatroRealmHelper.read, and the button is changed only in onResult.
        BelsatroRealmHelper.read(realm ->
                        ParticipantSkinUtils.canShowNormalVoteButton(realm, data, participantData))
                .onResult(canShowNormalVote -> {
                    // A null result counts as false, so it leads to the buy or voted states.
                    if (canShowNormalVote == null || !canShowNormalVote) {
                        if (ParticipantSkinUtils.canShowBuyVotesButton(data, participantData)) {
                            // The gold tint and buy text mark the paid path; a click runs the same
                            // performVote call as the normal path.
                            voteButton.setEnabled(true);
                            voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_gold)));
                            voteButton.setText(R.string.belsatro_buy_more);
                            voteButton.setOnClickListener(v -> {
                                ParticipantSkinUtils.performVote(data, participantData);
                            });
                        } else {
                            // Clearing the listener drops the performVote closure from an earlier
                            // update, which captured that update's data.
                            voteButton.setOnClickListener(null);
                            voteButton.setEnabled(false);
                            // Example: one paid vote gives a gold voted button, and zero paid
                            // votes a green one.
                            if (participantData.getVoteCountData().getMyVotes().getPaidCount() > 0) {
                                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_gold)));
                            } else {
                                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_green)));
                            }
                            voteButton.setText(R.string.belsatro_voted);
                        }
                    } else {
                        // Every branch sets the enabled state, tint and text, so nothing from a
                        // previous update's branch remains.
                        voteButton.setEnabled(true);
                        voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_green)));
                        voteButton.setText(R.string.belsatro_vote);
                        voteButton.setOnClickListener(v -> {
                            ParticipantSkinUtils.performVote(data, participantData);
                        });
                    }
                }).runTransactionAsync();
    }
}
