/*
 * Supplies a birth-year spinner: a null entry meaning no year, then years counting down from the
 * current one, with the null entry shown as blank text and counted as no selection.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Birth years of the profile, newest first, after a null entry for "no year".
 */
public class BelsatroAgeAdapter extends UserSpinnerAdapter<Integer> {

    private static final int YEAR_COUNT = 100;

    public BelsatroAgeAdapter(Context context) {
        super(context, makeYears());
    }

    private static List<Integer> makeYears() {
        List<Integer> years = new ArrayList<>();
        years.add(null);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // With YEAR_COUNT 100 and a current year Y, the loop adds Y down to Y-99, so the list
        // holds 101 entries counting the leading null.
        for (int year = currentYear; year > currentYear - YEAR_COUNT; year--) {
            years.add(year);
        }
        return years;
    }

    @Override
    protected String getItemText(@Nullable Integer year) {
        return year != null ? String.valueOf(year) : "";
    }

    @Override
    protected boolean isNoSelection(@Nullable Integer year) {
        return year == null;
    }
}
