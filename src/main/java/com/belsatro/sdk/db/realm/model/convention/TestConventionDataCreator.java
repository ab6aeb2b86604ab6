/*
 * Builds a throwaway convention with venues, days, search terms and randomly filled time slots,
 * and writes it to Realm or removes it by convention key. createTestData runs an asynchronous
 * transaction that skips every write if a convention with the key already exists; otherwise it
 * stores the convention from getConvention and the slots from getTimeSlots. deleteTestData removes
 * the convention and every slot carrying that key. All times come from getDayStart: each day opens
 * at DAY_START_HOUR and closes at DAY_END_HOUR the next morning. Venue IDs and day IDs are
 * produced the same way for venues, days and slots, so the slots line up with them.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.service.log.QLog;

import com.belsatro.sdk.service.settings.BelsatroSettings;

import com.belsatro.sdk.R.bool;
import com.belsatro.sdk.R.string;

import android.graphics.Color;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Generates test data */
public class TestConventionDataCreator {
    private static final String TAG = "TestConventionDataCreator";

    public static final String CONVENTION_TEST_KEY = "test";

    /**
     * Read once when the class loads, and it decides which image keys the slots receive.
     */
    private static final boolean IS_TEST_SERVER = BelsatroSettings.getBoolean(bool.is_test_server);
    /**
     * When true, each day built for slots ends on the calendar day after it starts, matching
     * getDays.
     */
    private static final boolean DAY_START_ON_DIFFERENT_DAY = true;
    private static final int DAY_START_HOUR = 10;

    /**
     * An hour of the following morning, not of the start day: with start hour 10 and end hour 3, a
     * day runs 17 hours.
     */
    public static final int DAY_END_HOUR = 3;
    /**
     * Number of days built by both getDays and getTimeSlots, and added to the convention end.
     */
    private static final int TEST_DAY_COUNT = 2;
    private static final int TEST_VENUE_COUNT = 15;
    private static final int SEARCH_COUNT = 10;

    /**
     * Shared pool of SEARCH_COUNT terms, Test-0 through Test-9, used both for the convention's
     * search helps and for each slot's random subset.
     */
    private static final List<String> SEARCH_TERMS = new ArrayList<>();

    // Generate search terms
    static {
        for(int i = 0; i < SEARCH_COUNT; ++i) {
            SEARCH_TERMS.add("Test-" + i);
        }
    }

    public static void createTestData(String conventionKey, BelsatroRealmHelper.OnAfterTransactionListener listener) {
        BelsatroRealmHelper.transaction(realm -> {
            // Check for existing
            BelsatroConventionData existing = realm.where(BelsatroConventionData.class).equalTo("key", conventionKey).findFirst();

            // An existing convention with this key stops the whole write, so calling this twice
            // keeps the first data set. Time slots are not checked separately.
            if(existing != null) {
                QLog.i(TAG, "convention test data already created");
                return;
            }

            // copyToRealmOrUpdate replaces stored objects whose primary key matches, so generated
            // slot keys need to stay distinct per convention, venue, slot index and day.
            realm.copyToRealmOrUpdate(getConvention(conventionKey));
            realm.copyToRealmOrUpdate(getTimeSlots(conventionKey));
        })
        .onAfterTransaction(listener)
        .runTransactionAsync();
    }

    /**
     * Both queries run in the same asynchronous transaction, so the convention and its slots are
     * deleted together. A key with no stored data deletes nothing.
     */
    public static void deleteTestData(String conventionKey) {
        BelsatroRealmHelper.transaction(realm -> {
            realm
                .where(BelsatroConventionData.class)
                .equalTo("key", conventionKey)
            .findAll()
            .deleteAllFromRealm();

            realm
                .where(BelsatroTimeSlotData.class)
                .equalTo("conventionKey", conventionKey)
            .findAll()
            .deleteAllFromRealm();
        }).runTransactionAsync();
    }

    public static BelsatroConventionData getConvention(String conventionKey) {
        // Start & end of convention
        Calendar start = getDayStart(DAY_START_HOUR);
        // end is built from a fresh calendar: today at DAY_START_HOUR, moved TEST_DAY_COUNT days
        // ahead, then set to DAY_END_HOUR. Starting today at 10:00, it lands on the day after
        // tomorrow at 03:00, the same moment the last day from getDays ends.
        Calendar end = getDayStart(DAY_START_HOUR);
        end.add(Calendar.DAY_OF_YEAR, TEST_DAY_COUNT);
        end.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);

        BelsatroConventionData convention = new BelsatroConventionData();
        convention.setKey(conventionKey);
        convention.setTitle("Test convention");
        convention.setStart(start.getTime());
        convention.setEnd(end.getTime());
        convention.setVenues(getVenues());
        convention.setDays(getDays());


        // Every term in the pool is attached once, in order.
        RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();
        for(int i = 0; i < SEARCH_COUNT; ++i) {
            BelsatroSearchHelp searchHelp = new BelsatroSearchHelp();
            searchHelp.setTerm(SEARCH_TERMS.get(i));
            searchHelps.add(searchHelp);
        }
        convention.setSearchHelps(searchHelps);

        return convention;
    }

    private static String getDayID(int day) {
        // Day 0 becomes day-0. The same IDs tie slots from getTimeSlots to days from getDays.
        return String.format("day-%d", day);
    }

    /**
     * Returns the current date at the given hour, with minutes, seconds and milliseconds cleared,
     * in the default time zone. A new calendar is made on each call, so callers may change it
     * freely.
     */
    public static Calendar getDayStart(int hour) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static RealmList<BelsatroConventionDayData> getDays() {
        RealmList<BelsatroConventionDayData> conventionDayData = new RealmList<>();

        // Get the starting date
        Calendar cal = getDayStart(DAY_START_HOUR);

        // The calendar is moved by i on top of earlier moves, so the offsets add up. With two days
        // it is moved 0 and then 1 day, giving today and tomorrow.
        for (int i = 0; i < TEST_DAY_COUNT; ++i) {
            // Move day
            cal.add(Calendar.DAY_OF_YEAR, i);

            // Create unique day ID
            String dayID = getDayID(i);

            BelsatroConventionDayData dayData = new BelsatroConventionDayData();
            dayData.setId(dayID);
            dayData.setTitle(dayID);

            // Ready the start time
            dayData.setStart(cal.getTime());

            // End at DAY_END_HOUR on the following day
            Calendar end = Calendar.getInstance();
            // Each day's end copies its start, moves one day forward and sets DAY_END_HOUR, so day
            // 0 starting today at 10:00 ends tomorrow at 03:00.
            end.setTime(cal.getTime());
            end.add(Calendar.DAY_OF_YEAR, 1);
            end.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
            dayData.setEnd(end.getTime());

            conventionDayData.add(dayData);
        }

        return conventionDayData;
    }

    /**
     * Returns a new calendar that many minutes after start and leaves start unchanged.
     * getTimeSlots calls it with 0 to copy a calendar.
     */
    public static Calendar getEndTime(Calendar start, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start.getTimeInMillis());
        cal.add(Calendar.MINUTE, minutes);
        return cal;
    }

    /**
     * Either colour may be null, and then that style field is left unset. Otherwise the int colour
     * is stored as hex text.
     */
    private static BelsatroStyle getStyle(Integer color, Integer fgColor) {
        BelsatroStyle style = new BelsatroStyle();

        if(color != null)
            style.setBgColor(BelsatroUtil.color().colorToHex(color));

        if(fgColor != null)
            style.setTextColor(BelsatroUtil.color().colorToHex(fgColor));

        return style;
    }

    public static List<BelsatroTimeSlotData> getTimeSlots(String conventionKey) {
        List<BelsatroTimeSlotData> timeSlots = new ArrayList<>();
        // Unseeded, so each call yields a different set of slots.
        Random r = new Random();

        int dayCount = TEST_DAY_COUNT;
        int venueCount = TEST_VENUE_COUNT;

        // All slots share this grey background and white text.
        int bgColor = BelsatroUtil.color().hexToColor("#8f8f8f");

        // Get the starting date
        Calendar cal = getDayStart(DAY_START_HOUR);

        // Convention (day) timespans
        // NOTE: The start minute is reset to 0 each day, since slot times advance in 30 min increments
        for (int i = 0; i < dayCount; ++i) {
            // Move day
            cal.add(Calendar.DAY_OF_YEAR, i);

            // Ready the start time
            cal.set(Calendar.HOUR_OF_DAY, DAY_START_HOUR);
            cal.set(Calendar.MINUTE, 0);

            // Ready the end time
            // Use start time as day to get correct day
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(cal.getTime());

            // With the flag on, the end moves to the next morning. Without it, the 03:00 end would
            // fall before the 10:00 start, so the first slot start would already reach endTime and
            // no slot would be made.
            if(DAY_START_ON_DIFFERENT_DAY)
                endTime.add(Calendar.DAY_OF_YEAR, 1);

            endTime.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
            endTime.set(Calendar.MINUTE, 0);

            String dayID = getDayID(i);

            for (int venueID = 0; venueID < venueCount; ++venueID) {
                // Venue keys are the same index strings that getVenues uses as venue IDs, so slots
                // link to those venues.
                String venueKey = String.valueOf(venueID);

                //Per venue amount
                int amount = r.nextInt(11);

                // Each venue starts from the day start; gaps move a copy, never the day start
                Calendar slotCal = getEndTime(cal, 0);

                // Makes up to amount slots per venue, from 0 to 10, placed one after another from
                // the day start. The loop stops early once a slot would start at or after endTime.
                for (int j = 0; j < amount; ++j) {
                    // nextInt(10) above 7 means 8 or 9, so about one slot in five gets a gap of 30
                    // to 150 minutes before it.
                    boolean veryFewFree = r.nextInt(10) > 7;

                    // Start time for slot
                    // Leave gaps for the slot
                    int minutesUntilSlot = veryFewFree ? 30 * (r.nextInt(5) + 1) : 0;
                    int durationMinutes = 30 * (r.nextInt(7) + 1); //Length between 30 and 210 minutes

                    slotCal.add(Calendar.MINUTE, minutesUntilSlot);

                    // Check day still on schedule..
                    if(slotCal.getTimeInMillis() >= endTime.getTimeInMillis())
                        break;

                    //Start of timeslot.
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTimeInMillis(slotCal.getTimeInMillis());

                    //End of timeslot
                    Calendar endSlot = Calendar.getInstance();
                    endSlot.setTimeInMillis(startTime.getTimeInMillis());
                    endSlot.add(Calendar.MINUTE, durationMinutes);

                    //Force slot to fall within the bounds of the day
                    if(endSlot.getTimeInMillis() > endTime.getTimeInMillis())
                        endSlot.setTime(endTime.getTime());

                    BelsatroTimeSlotData timeslot = new BelsatroTimeSlotData();
                    // The key joins convention, venue, slot index and day. For example, test-4-2-1
                    // is slot 2 of venue 4 on day 1, which keeps keys distinct across the
                    // generated set.
                    timeslot.setKey(String.format("%s-%s-%d-%d", conventionKey, venueKey, j, i));
                    timeslot.setConventionKey(conventionKey);
                    timeslot.setVenueID(venueKey);
                    timeslot.setTitle(String.format("title: %s day: %d", j, i));

                    // About half the slots get the shared test description, and the rest have none
                    // set.
                    if(r.nextBoolean())
                        timeslot.setDescription(BelsatroSettings.getString(string.test_description));

                    // Slot start time
                    timeslot.setStart(startTime.getTime());
                    timeslot.setEnd(endSlot.getTime());

                    /// Slot day ID
                    timeslot.setDayId(dayID);

                    BelsatroImageData image = new BelsatroImageData();
                    // Picks one of six image choices. On the test server, cases 3 to 5 set no key,
                    // so those slots carry an image object without a key.
                    int imageMode = r.nextInt(6);
                    switch (imageMode) {
                        case 1:
                            if (IS_TEST_SERVER) {
                                image.setKey("923b40ba-7772-11ec-9fd0-f5d0537d3686");
                            }
                            else {
                                image.setKey("a26763fa-9aff-11ec-a46e-29022f42dd79");
                            }
                            break;
                        case 2:
                            if (IS_TEST_SERVER) {
                                image.setKey("923b40ba-7772-11ec-9fd0-f5d0537d3686");
                            }
                            else {
                                image.setKey("a258c05c-9aff-11ec-bae1-29022f42dd79");
                            }
                            break;
                        case 3:

                            if (!IS_TEST_SERVER) {
                                image.setKey("a21d80b5-9aff-11ec-8f90-29022f42dd79");
                            }
                            break;
                        case 4:
                            if (!IS_TEST_SERVER) {
                                image.setKey("a20e98a6-9aff-11ec-b4a0-29022f42dd79");
                            }
                            break;
                        case 5:
                            if (!IS_TEST_SERVER) {
                                image.setKey("a1d799f0-9aff-11ec-98fa-29022f42dd79");
                            }
                            break;
                        case 0:
                        default:
                            if (IS_TEST_SERVER) {
                                image.setKey("923b40ba-7772-11ec-9fd0-f5d0537d3686");
                            } else {
                                image.setKey("a2b29851-9aff-11ec-88d9-bd659292eb4b");
                            }
                            break;
                    }
                    timeslot.setImage(image);

                    //Style
                    timeslot.setStyle(getStyle(bgColor, Color.WHITE));

                    //We want unique items.
                    Set<String> existingTerms = new HashSet<>();

                    RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();

                    // The bound is a new random draw each time the condition is checked, and
                    // repeated terms are skipped, so a slot ends up with between zero and nine
                    // distinct terms.
                    for(int k = 0; k < r.nextInt(SEARCH_COUNT); ++k) {
                        String term = SEARCH_TERMS.get(r.nextInt(SEARCH_COUNT));

                        if(existingTerms.contains(term))
                            continue;

                        existingTerms.add(term);

                        BelsatroSearchHelp searchHelp = new BelsatroSearchHelp();
                        searchHelp.setTerm(term);
                        searchHelps.add(searchHelp);
                    }

                    timeslot.setSearchHelps(searchHelps);

                    timeSlots.add(timeslot);
                    // The next slot starts where this one ended, clamped end included, so slots in
                    // one venue never overlap. After a clamp to endTime, the next pass breaks,
                    // because any gap of zero or more minutes keeps the start at or past endTime.
                    slotCal = endSlot;
                }
            }
        }

        return timeSlots;
    }

    private static RealmList<BelsatroVenueData> getVenues() {
        RealmList<BelsatroVenueData> venues = new RealmList<>();

        // Venue IDs are 0 to 14 as strings, matching the venueKey values used for slots.
        for (int i = 0; i < TEST_VENUE_COUNT; ++i) {
            BelsatroVenueData venue = new BelsatroVenueData();
            venue.setId(String.valueOf(i));
            venue.setTitle("Venue: " + i);
            venue.setDescription(BelsatroSettings.getString(string.test_description));
            venues.add(venue);
        }
        return venues;
    }
}
