package com.belsatro.sdk.db.realm.model.contest;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import io.realm.RealmObject;

/**
 * How free votes come back: after a cooldown (ms) from the last vote, or every daysBetween days
 * counted from time.
 */
public class BelsatroRenewFreeVote extends RealmObject {

    private int cooldown;
    private int daysBetween;
    private Date time;

    /**
     * The latest reset at or before now: time plus a whole number of daysBetween intervals. Example:
     * time Monday 12:00, daysBetween 2, now Thursday 09:00 gives Wednesday 12:00.
     */
    public static Date getLastRenewResetTime(int daysBetween, Date time) {
        final long interval = TimeUnit.DAYS.toMillis(daysBetween);
        final long intervals = Math.floorDiv(System.currentTimeMillis() - time.getTime(), interval);
        return new Date(time.getTime() + intervals * interval);
    }

    public int getCooldown() {
        return cooldown;
    }

    public int getDaysBetween() {
        return daysBetween;
    }

    public Date getTime() {
        return time;
    }
}
