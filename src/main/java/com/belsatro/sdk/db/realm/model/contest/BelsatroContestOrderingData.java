/*
 * Ordering-contest settings: the list of positions, a position style and icon, and whether a
 * submit button is used. There are no setters, so values come only from stored or parsed data.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;

public class BelsatroContestOrderingData extends RealmObject {

    /**
     * Starts as an empty list, so getPositions returns a non-null list even before any data is
     * set. Realm keeps the list's order.
     */
    private RealmList<BelsatroContestOrderingPositionData> positions = new RealmList<>();
    private BelsatroStyle positionStyle;
    private BelsatroImageData positionIcon;
    private boolean submitButton;

    public RealmList<BelsatroContestOrderingPositionData> getPositions() {
        return positions;
    }

    public BelsatroStyle getPositionStyle() {
        return positionStyle;
    }

    public BelsatroImageData getPositionIcon() {
        return positionIcon;
    }

    public boolean isSubmitButton() {
        return submitButton;
    }
}
