/*
 * Binds a participant view built in code by the adapter. The style is set first, then contest and
 * participant data are passed along with the style's modifier string.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

public final class ParticipantViewHolder extends ArticleViewHolder {

    public final BelsatroParticipantView participant;

    public ParticipantViewHolder(BelsatroParticipantView participantView) {
        super(participantView);
        participant = participantView;
    }

    @Override
    public View getCentralView() {
        return participant;
    }

    @Override
    public void update(ArticleFieldData field) {
        BelsatroStyle styles = field.getStyle();
        // The modifier is null when the field has no style.
        String modifierString = (styles != null ? styles.getModifier() : null);
        participant.setStyle(styles);
        participant.update(field.getContest(), field.getParticipant(), modifierString);
    }
}
