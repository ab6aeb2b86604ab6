package com.belsatro.sdk.util.engine;

import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. The server time format is ISO-8601 in UTC to the second, e.g.
 * "2026-12-16T19:00:00Z".
 */
public class TimeUtilEngine {

    private static final String TAG = "C-TimeUtil";

    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final ThreadLocalDateFormatter serverTimeFormatter = new ThreadLocalDateFormatter(SERVER_TIME_FORMAT, TimeZone.getTimeZone("UTC"));

    /**
     * SimpleDateFormat is not thread safe, so each thread gets its own.
     */
    public static class ThreadLocalDateFormatter extends ThreadLocal<SimpleDateFormat> {
        private final String pattern;
        private final TimeZone timeZone;

        public ThreadLocalDateFormatter(String pattern, TimeZone timeZone) {
            this.pattern = pattern;
            this.timeZone = timeZone;
        }

        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(timeZone);
            return format;
        }
    }

    public Date getDateNow() {
        return new Date();
    }

    /**
     * @return now with seconds and milliseconds cleared, so requests made within one minute send
     * the same timestamp
     */
    public Date getDateNowLastMinute() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public String timeServerFormat(Date date) {
        return formatServerTime(date);
    }

    public String formatServerTime(Date date) {
        return serverTimeFormatter.get().format(date);
    }

    /**
     * @return the date, or null when the text is empty or not in the server format
     */
    @Nullable
    public Date parseServerTime(@Nullable String serverTime) {
        if (serverTime == null || serverTime.isEmpty()) return null;
        try {
            return serverTimeFormatter.get().parse(serverTime);
        } catch (ParseException e) {
            QLog.w(e, TAG, "Unable to parse server time[%s]", serverTime);
            return null;
        }
    }

    /**
     * @return local clock time, e.g. "09:05"
     */
    public String formatClockTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * @return e.g. "2026-12-16"
     */
    public String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * @return the weekday name in the device language, e.g. "Wednesday"
     */
    public String formatDayOfWeek(Date date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    /**
     * @return the year only, e.g. "1990"
     */
    public String formatServiceBirthday(Date date) {
        return new SimpleDateFormat("yyyy", Locale.US).format(date);
    }

    /**
     * @param abbreviate short unit names, e.g. "5 min. ago" instead of "5 minutes ago"
     * @return time relative to now in the device language
     */
    public String timeAgo(Date date, boolean abbreviate) {
        int flags = abbreviate ? DateUtils.FORMAT_ABBREV_RELATIVE : 0;
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
    }

    /**
     * @return at least two digits, e.g. "05"
     */
    public String addZeroToLessThanTen(int value) {
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }

    /**
     * @return time since start, e.g. "120ms"
     */
    public String logTimeFrom(long startMillis) {
        return (System.currentTimeMillis() - startMillis) + "ms";
    }

    public boolean shouldUpdate(String tag, @Nullable Date lastUpdate, long intervalMillis) {
        boolean shouldUpdate = shouldUpdate(lastUpdate, intervalMillis);
        QLog.d(tag, "shouldUpdate: %s lastUpdate[%s] interval[%sms]", shouldUpdate, lastUpdate, intervalMillis);
        return shouldUpdate;
    }

    /**
     * @return true when never updated, or when the interval has passed since the last update
     */
    public boolean shouldUpdate(@Nullable Date lastUpdate, long intervalMillis) {
        return lastUpdate == null || System.currentTimeMillis() - lastUpdate.getTime() >= intervalMillis;
    }
}
