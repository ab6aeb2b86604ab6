/*
 * Shows and toggles whether one item, named by the public favouriteType and favouriteKey fields,
 * is stored as a BelsatroFavouriteData in Realm. Callers set both fields and then call
 * updateFavouriteStatus, and a tap runs toggleFavourite. Both work asynchronously and apply their
 * result only if the fields still name the same item. setFavouriteStatus then updates
 * favouriteStatus, the star drawable and the listener together.
 */
package com.belsatro.sdk.activity.favourite;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.Realm;

/**
 * Star that marks one item (favouriteType + favouriteKey, e.g. "mapItem" and a marker key) as a
 * favourite of the user. A tap toggles the stored BelsatroFavouriteData.
 */
public class BelsatroFavouriteView extends AppCompatImageView {

    /**
     * Both must be non-empty: otherwise updateFavouriteStatus clears the status and
     * toggleFavourite does nothing.
     */
    public String favouriteType;
    public String favouriteKey;
    /**
     * Null while no item is set or its status is not read yet.
     */
    public Boolean favouriteStatus = null;

    private BelsatroResultListener<Boolean> statusChangedListener;

    public BelsatroFavouriteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.belsatro_ic_star_hollow);
        // Starts hollow, the same look as an unknown status, until updateFavouriteStatus reads the
        // stored one.
        setOnClickListener(v -> toggleFavourite());
    }

    public void setOnStatusChangedListener(BelsatroResultListener<Boolean> listener) {
        this.statusChangedListener = listener;
    }

    /**
     * Reads the status of the current item from Realm and shows it.
     */
    public void updateFavouriteStatus() {
        // Copied so the async result can be checked against the fields as they are when the read
        // ends.
        final String type = favouriteType;
        final String key = favouriteKey;
        if (CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) {
            setFavouriteStatus(null);
            return;
        }
        // The read yields true when a matching row exists.
        BelsatroRealmHelper.read(realm -> findFavourite(realm, type, key) != null)
                .onResult(isFavourite -> {
                    // The item may have changed while reading.
                    if (CTextUtils.isSame(type, favouriteType) && CTextUtils.isSame(key, favouriteKey)) {
                        setFavouriteStatus(isFavourite);
                    }
                }).runTransactionAsync();
    }

    public final void toggleFavourite() {
        final String type = favouriteType;
        final String key = favouriteKey;
        if (CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) {
            return;
        }
        // Runs as one transaction: an existing row is deleted and false returned, otherwise a new
        // row is stored and true returned. The result is therefore the new status.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroFavouriteData favourite = findFavourite(realm, type, key);
            if (favourite != null) {
                favourite.deleteFromRealm();
                return false;
            }
            favourite = new BelsatroFavouriteData();
            favourite.setKey(key);
            favourite.setType(type);
            realm.copyToRealmOrUpdate(favourite);
            return true;
        }).onResult(isFavourite -> {
            // Same stale-result check as in updateFavouriteStatus. The stored row still changes
            // even if the view has moved on to another item.
            if (CTextUtils.isSame(type, favouriteType) && CTextUtils.isSame(key, favouriteKey)) {
                setFavouriteStatus(isFavourite);
            }
        }).runTransactionAsync();
    }

    /**
     * Matches on both type and key, and the first row found counts.
     */
    private static BelsatroFavouriteData findFavourite(Realm realm, String type, String key) {
        return realm.where(BelsatroFavouriteData.class)
                .equalTo("type", type)
                .equalTo("key", key)
                .findFirst();
    }

    private void setFavouriteStatus(Boolean status) {
        favouriteStatus = status;
        // Null and false both show the hollow star, but the listener is still told null rather
        // than false.
        setImageResource(Boolean.TRUE.equals(status) ? R.drawable.belsatro_ic_star_filled : R.drawable.belsatro_ic_star_hollow);
        if (statusChangedListener != null) {
            statusChangedListener.onResult(status);
        }
    }
}
