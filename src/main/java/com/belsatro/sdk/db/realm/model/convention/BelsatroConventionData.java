/*
 * Holds one convention as a Realm record keyed by its key: title, start and end dates, lists of
 * venues, days and search terms, and a local update time. Apart from the update time, every field
 * here has a setter but no getter. The update time is read through DataUpdateInterface.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A convention: its days, venues and search terms. Its time slots are stored apart
 * (BelsatroTimeSlotData.conventionKey).
 */
public class BelsatroConventionData extends RealmObject implements DataUpdateInterface {

    /**
     * Primary key, so Realm keeps it unique among stored conventions.
     */
    @PrimaryKey
    private String key;
    private String title;
    private Date start;
    private Date end;
    /**
     * The lists start empty rather than null, so an unmanaged object that is never given a list
     * still holds an empty one.
     */
    private RealmList<BelsatroVenueData> venues = new RealmList<>();
    private RealmList<BelsatroConventionDayData> days = new RealmList<>();
    private RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();
    /**
     * Nothing in this class sets it except setInternalUpdateTime, so it stays null until a caller
     * stamps it.
     */
    private Date internalUpdateTime;

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setVenues(RealmList<BelsatroVenueData> venues) {
        this.venues = venues;
    }

    public void setDays(RealmList<BelsatroConventionDayData> days) {
        this.days = days;
    }

    public void setSearchHelps(RealmList<BelsatroSearchHelp> searchHelps) {
        this.searchHelps = searchHelps;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
