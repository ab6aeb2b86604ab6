/*
 * After a shop purchase, shows a gold toast with the participant's image when the user's paid
 * votes for that participant have grown. loadParticipant reads the participant from the local
 * database and builds the notifier, which snapshots the current votes. showVoteToast later rereads
 * the votes and reports the difference with a plural message.
 */
package com.belsatro.sdk.activity.purchase;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.toast.ImageToast;

public final class ShopVoteNotifier {

    public final ParticipantVotes voteState;
    public final BelsatroParticipantData participant;

    /**
     * The vote snapshot is taken here, so the notifier must exist before the votes change for the
     * difference to show them.
     */
    public ShopVoteNotifier(BelsatroParticipantData participant) {
        this.voteState = new ParticipantVotes(
                participant.getKey(),
                participant.getVoteCountData().getMyVotes());
        this.participant = participant;
    }

    public final void showVoteToast() {
        if (voteState == null || participant == null) {
            return;
        }
        // Forces a fresh read, replacing any earlier cached votes, before the comparison.
        voteState.cachedVotes = ParticipantVotes.loadMyVotes(voteState.participantKey);
        if (!voteState.hasPendingVotes()) {
            return;
        }
        final Context context = BelsatroSettings.getContext();
        final ImageToast builder = ImageToast.make(context)
                .setBackgroundColor(context.getResources().getColor(R.color.belsatro_gold))
                .setTextColor(Color.WHITE)
                .setImage(participant.getImageChooser());

        // For example, 1 paid vote at construction and 4 now gives 3. That number picks the plural
        // form and also fills the message.
        final int votes = voteState.pendingVoteCount();
        final Spanned text;
        // Android N and later pass FROM_HTML_MODE_COMPACT; older versions use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The format arguments are the participant title and then the vote count.
            text = Html.fromHtml(String.format(context.getResources().getQuantityText(
                    R.plurals.belsatro_plural_after_shop_vote_message, votes).toString(),
                    participant.getTitle(), votes),
                    Html.FROM_HTML_MODE_COMPACT);
        } else {
            text = Html.fromHtml(String.format(context.getResources().getQuantityText(
                    R.plurals.belsatro_plural_after_shop_vote_message, votes).toString(),
                    participant.getTitle(), votes));
        }
        builder.setText(text);
        builder.show();
    }

    @Nullable
    public static ShopVoteNotifier loadParticipant(final String participantKey) {
        final BelsatroParticipantData participant = BelsatroRealmHelper.read(realm ->
                BelsatroParticipantData.getContestParticipant(realm, participantKey)).getData();
        // Returns null when the participant is not in the local database.
        return participant == null ? null : new ShopVoteNotifier(participant);
    }
}
