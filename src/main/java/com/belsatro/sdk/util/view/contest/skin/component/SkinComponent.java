package com.belsatro.sdk.util.view.contest.skin.component;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

/**
 * Skin Component that can be registered to a
 * {@link com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin}
 * and is updated with participant data and style.
 */
public interface SkinComponent {

    /**
     * Called with the participant and contest to show; may be called again when either changes.
     */
    void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData);

    /**
     * Called with the style to apply to the component's views.
     */
    default void onUpdateStyle(StyleUtilEngine engine) {
    }

}
