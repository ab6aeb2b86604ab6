/*
 * Drives a live countdown in an article text view toward the next scheduled time, and shows the
 * field's plain text during a cooldown after each target or when nothing is scheduled. The
 * constructor attaches this object to the lifecycle of the view's fragment, or else its activity,
 * and configure turns the JSON schedule into a list of UTC calendars. updateNextTime picks the
 * earliest future entry, capped by the end time, and updateText formats the remaining time and
 * requeues itself through scheduleNext while a target lies ahead. setRunning is the switch that
 * pause and resume, scrolling into or out of view and release all use to start ticking or cancel
 * the pending tick.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TimeUtilEngine;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class BelsatroArticleTextTime implements DefaultLifecycleObserver
{
    /**
     * Keys of the JSON object passed to configure.
     */
    public static class TimeKeys {
        private TimeKeys () {}
        static final String TYPE            = "type";
        static final String START           = "start";
        static final String END             = "end";
        static final String FORMAT          = "format";
        static final String TIMES_ARRAY     = "times";
        static final String REPEAT_TIME     = "repeat_time";
        static final String REPEATS_ARRAY   = "repeats";
        static final String COOLDOWN        = "cooldown";
    }

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Parses repeat_time values such as 08:30:00Z as a time of day in UTC.
     */
    public static final TimeUtilEngine.ThreadLocalDateFormatter repeatTimeFormatter = new TimeUtilEngine.ThreadLocalDateFormatter("HH:mm:ss'Z'", UTC);

    /**
     * Candidate targets as UTC Calendar objects, cleared and rebuilt by configure; entries stay in
     * the list after they pass, and updateNextTime simply skips them.
     */
    public final ArrayList repeatTimes     = new ArrayList();
    /**
     * Held weakly, so every use reads it again and gives up when the view is gone; release also
     * sets the reference itself to null.
     */
    public WeakReference textViewRef;
    /**
     * Current countdown target; null, or a time already passed, makes updateNextTime compute a new
     * one.
     */
    public Calendar nextTime;
    public Calendar endTime;
    /**
     * Window from the target to the target plus cooldownMillis, during which the field's own text
     * replaces the countdown.
     */
    public Calendar cooldownStart;
    public Calendar cooldownEnd;
    public String format;
    public ArticleFieldData fieldData;
    public ScheduledFuture scheduledTask;
    public boolean   running = true;
    /**
     * Reused by every getLocationOnScreen call in updateVisibility.
     */
    public final int[] location = new int[2];
    /**
     * Captured in configure; while it is -1 no position counts as visible, so updateVisibility
     * always stops the countdown.
     */
    public int screenHeight = -1;
    /**
     * Cooldown length in ms from the JSON; zero or negative turns the cooldown off.
     */
    public long cooldownMillis = -1;

    public BelsatroArticleTextTime(ArticleFieldData fieldData, JSONObject dataJson, BelsatroTextView textView)
    {
        this.textViewRef = new WeakReference(textView);

        // The lifecycle is looked up first from the fragment holding the view, then from the
        // view's context if it is an AppCompatActivity; with neither, or with a null view, no
        // lifecycle events arrive and only configure and scrolling drive the countdown.
        do
        {
            if (textView == null)
            {
                QLog.d("C-TextTime", "Unable to setup lifecycle observing: TextView is null");
                break;
            }

            Lifecycle lifecycle = null;
            try
            {
                lifecycle = FragmentManager.findFragment(textView).getLifecycle();
            }
            catch (IllegalStateException e)
            {
                // No fragment found for the view, fall back to the activity below.
            }

            if (lifecycle == null)
            {
                Context context = textView.getContext();

                if (context instanceof AppCompatActivity)
                {
                    AppCompatActivity activity = (AppCompatActivity) context;
                    lifecycle = activity.getLifecycle();
                }
            }

            if (lifecycle == null)
            {
                break;
            }

            // If the lifecycle is already resumed, addObserver delivers onResume at once and so
            // calls setRunning(true); updateText then returns immediately because format stays
            // unset until configure runs below.
            lifecycle.removeObserver(this);
            lifecycle.addObserver(this);
        }
        while (false);

        configure(fieldData, dataJson);
    }

    /**
     * Although it is declared below the constructor, this field initializer runs before the
     * constructor body, so configure always adds and removes this same listener instance.
     */
    public final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateVisibility();

    public final void configure(ArticleFieldData fieldData, JSONObject dataJson)
    {
        this.fieldData = fieldData;
        repeatTimes.clear();
        nextTime = null;

        // Consider specifying the screen height after scrolling, if the screen size changes etc.
        screenHeight = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());

        Calendar todayCal = Calendar.getInstance(UTC);
        Date today = todayCal.getTime();
        Date parsedStart = BelsatroUtil.time().parseServerTime(dataJson.optString(TimeKeys.START));
        Date parsedEnd = BelsatroUtil.time().parseServerTime(dataJson.optString(TimeKeys.END));

        if (parsedEnd != null)
        {
            endTime = Calendar.getInstance(UTC);
            endTime.setTime(parsedEnd);
        }
        else
        {
            endTime = null;
        }

        // When the start does not parse, still lies ahead, or the end has passed, the schedule
        // stays empty and ticking stops; setRunning(false) only cancels the pending tick, so the
        // view keeps whatever it last showed.
        if (parsedStart == null || today.before(parsedStart) || (endTime != null && todayCal.after(endTime)))
        {
            QLog.d("C-TextTime", "Not starting Belsatro time, current time not between start and end");
            setRunning(false);
            return;
        }

        // The scroll listener is removed before it is added again near the end, so calling
        // configure again does not register it twice.
        do
        {
            if (textViewRef == null)
            {
                break;
            }

            TextView textView = (TextView) textViewRef.get();

            if (textView == null)
            {
                break;
            }

            ViewTreeObserver observer = textView.getViewTreeObserver();

            if (observer == null)
            {
                break;
            }

            observer.removeOnScrollChangedListener(scrollListener);
        }
        while (false);

        // optLong and optString fall back to -1 and an empty string for missing keys; an empty
        // format makes updateText leave the view untouched and queue nothing.
        cooldownMillis = dataJson.optLong(TimeKeys.COOLDOWN, -1);
        format = dataJson.optString(TimeKeys.FORMAT);
        String repeatTime = dataJson.optString(TimeKeys.REPEAT_TIME);
        Date repeatTimeDate = null;

        if (!TextUtils.isEmpty(repeatTime))
        {
            try
            {
                repeatTimeDate = repeatTimeFormatter.get().parse(repeatTime);
            }
            catch (ParseException e)
            {
                QLog.w(e, "C-TextTime", "unable to parse serverTimeShort[%s]", repeatTime);
            }
        }

        // With a repeat time, the repeats array holds weekday codes; without one, it holds
        // absolute server times.
        if (repeatTimeDate != null)
        {
            // Only the time of day is taken from the parsed value: the date moves to today in UTC
            // and seconds and milliseconds are zeroed, so 08:30:45Z becomes today at 08:30:00 UTC.
            // Weekdays below are UTC weekdays.
            Calendar repeatTimeCal = Calendar.getInstance(UTC);
            Calendar startTimeCal = Calendar.getInstance(UTC);
            startTimeCal.setTime(parsedStart);
            repeatTimeCal.setTime(repeatTimeDate);
            repeatTimeCal.set(Calendar.YEAR, todayCal.get(Calendar.YEAR));
            repeatTimeCal.set(Calendar.MONTH, todayCal.get(Calendar.MONTH));
            repeatTimeCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR));
            repeatTimeCal.set(Calendar.SECOND, 0);
            repeatTimeCal.set(Calendar.MILLISECOND, 0);

            JSONArray repeats = dataJson.optJSONArray(TimeKeys.REPEATS_ARRAY);

            if (repeats != null)
            {
                for (int i = 0; i < repeats.length(); i++)
                {
                    String repeatDay = repeats.optString(i);

                    // Each weekday starts from a copy of today's repeat time, so a code that
                    // matches no case stays on today.
                    Calendar repeatDayCal = Calendar.getInstance(UTC);
                    repeatDayCal.setTimeInMillis(repeatTimeCal.getTimeInMillis());

                    // Map the two-letter day names to Calendar days of the week.
                    switch (repeatDay)
                    {
                        case "mo":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            break;
                        case "tu":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            break;
                        case "we":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            break;
                        case "th":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            break;
                        case "fr":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            break;
                        case "sa":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            break;
                        case "su":
                            repeatDayCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            break;
                    }

                    // For example, at Wednesday 10:00 with a repeat at 08:00, "we" lands on today
                    // at 08:00, which has passed, so it becomes next Wednesday at 08:00.
                    if (repeatDayCal.before(todayCal))
                    {
                        // The day of the week is repeating. We may have passed it today.
                        // Schedule it next week then.
                        repeatDayCal.add(Calendar.DAY_OF_YEAR, 7);
                    }

                    // Entries at or after the end time are dropped; with no end, every entry is
                    // kept.
                    if (endTime == null || endTime.after(repeatDayCal))
                    {
                        repeatTimes.add(repeatDayCal);
                    }
                }
            }
        }
        else
        {
            JSONArray onDates = dataJson.optJSONArray(TimeKeys.REPEATS_ARRAY);

            if (onDates != null)
            {
                for (int i = 0; i < onDates.length(); i++)
                {
                    String onDate = onDates.optString(i);
                    // Unparsable dates are skipped; dates already past are kept but never picked
                    // by updateNextTime.
                    Date onDateServer = BelsatroUtil.time().parseServerTime(onDate);

                    if (onDateServer != null)
                    {
                        Calendar onDateCal = Calendar.getInstance(UTC);
                        onDateCal.setTime(onDateServer);

                        if (endTime == null || endTime.after(onDateCal))
                        {
                            repeatTimes.add(onDateCal);
                        }
                    }
                }
            }
        }

        // The first target and its cooldown window are set here, before the scroll listener or
        // setRunning can call updateText.
        updateNextTime();

        do
        {
            if (textViewRef == null)
            {
                break;
            }

            TextView textView = (TextView) textViewRef.get();

            if (textView == null)
            {
                break;
            }

            ViewTreeObserver observer = textView.getViewTreeObserver();

            if (observer == null)
            {
                break;
            }

            observer.addOnScrollChangedListener(scrollListener);
        }
        while (false);

        // Starting calls updateText at once, which draws the first value and queues the next tick,
        // even before any visibility check.
        setRunning(true);
    }

    /**
     * Turning on draws at once and lets updateText queue later ticks; turning off only cancels the
     * pending tick. scheduleNext also checks the flag, so a tick already in flight when the task
     * is cancelled queues no further one.
     */
    public final void setRunning(boolean running)
    {
        this.running = running;

        if (running)
        {
            updateText();
        }
        else if (scheduledTask != null)
        {
            scheduledTask.cancel(true);
        }
    }

    /**
     * The current target is kept until it has passed, so calling this on every tick does no work
     * most of the time.
     */
    public final void updateNextTime()
    {
        boolean calculateNext = nextTime == null;

        if (!calculateNext && nextTime.getTimeInMillis() < System.currentTimeMillis())
        {
            calculateNext = true;
        }

        if (!calculateNext)
        {
            return;
        }

        Calendar first = null;

        if (!repeatTimes.isEmpty())
        {
            // Picks the earliest entry strictly after now; on a tie, the one found first is kept.
            for (Object timeObc : repeatTimes)
            {
                Calendar time = (Calendar) timeObc;

                if (time.getTimeInMillis() > System.currentTimeMillis())
                {
                    if (first == null || first.after(time))
                    {
                        first = time;
                    }
                }
            }
        }

        // Count down to the end time if it comes before the next repeat.
        if (endTime != null && (first == null || first.after(endTime)))
        {
            // For example, with the next repeat on Friday and the end on Thursday, the countdown
            // targets Thursday; with no future repeat it targets the end, and nextTime is null
            // only when there is neither.
            Calendar endCap = Calendar.getInstance(UTC);
            endCap.setTimeInMillis(endTime.getTimeInMillis());

            first = endCap;
        }

        nextTime = first;

        if (nextTime != null)
        {
            QLog.d("C-TextTime", "fieldText[%s] next: %s", (fieldData != null ? fieldData.getText() : ""), nextTime.getTime().toLocaleString());
        }

        // If cooldowning, update cooldown lengths.
        if (cooldownMillis > 0 && nextTime != null)
        {
            // The cooldown begins at the target itself, so once the countdown reaches zero the
            // field text shows for cooldownMillis; a target of 12:00:00 with a cooldown of 60000
            // gives a window from 12:00:00 to 12:01:00.
            cooldownStart = Calendar.getInstance(UTC);
            cooldownEnd = Calendar.getInstance(UTC);

            cooldownStart.setTimeInMillis(nextTime.getTimeInMillis());
            cooldownEnd.setTimeInMillis(nextTime.getTimeInMillis() + cooldownMillis);
        }
    }

    @Override
    public void onStart(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public final void onResume(LifecycleOwner owner)
    {
        QLog.d("C-TextTime", "onResume");
        // Resuming restarts ticking even if the view is scrolled out of sight; the next scroll
        // event corrects this through updateVisibility.
        setRunning(true);
    }

    @Override
    public final void onPause(LifecycleOwner owner)
    {
        QLog.d("C-TextTime", "onPause");
        setRunning(false);
    }

    @Override
    public void onStop(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public final void onDestroy(LifecycleOwner owner)
    {
        release();
    }

    /**
     * Stops ticking and detaches the scroll listener and the lifecycle observer, looking the
     * lifecycle up the same way the constructor does. Once the reference is cleared, updateText
     * and updateVisibility return at once, and configure can no longer attach to a view.
     */
    public final void release()
    {
        QLog.d("C-TextTime", "onDestroy");
        setRunning(false);

        do
        {
            if (textViewRef == null)
            {
                break;
            }

            TextView textView = (TextView) textViewRef.get();

            if (textView == null)
            {
                break;
            }

            ViewTreeObserver observer = textView.getViewTreeObserver();

            if (observer == null)
            {
                break;
            }

            observer.removeOnScrollChangedListener(scrollListener);
        }
        while (false);

        do
        {
            if (textViewRef == null)
            {
                QLog.w("C-TextTime", "Unable to remove Lifecycle observing, WeakText null");
                break;
            }

            TextView textView = (TextView) textViewRef.get();

            if (textView == null)
            {
                QLog.w("C-TextTime", "Unable to remove Lifecycle observing, textView null");
                break;
            }

            Lifecycle lifecycle = null;
            try
            {
                lifecycle = FragmentManager.findFragment(textView).getLifecycle();
            }
            catch (IllegalStateException e)
            {
                // No fragment found for the view, fall back to the activity below.
            }

            if (lifecycle == null)
            {
                Context context = textView.getContext();

                if (context instanceof AppCompatActivity)
                {
                    AppCompatActivity activity = (AppCompatActivity) context;
                    lifecycle = activity.getLifecycle();
                }
            }

            if (lifecycle == null)
            {
                QLog.w("C-TextTime", "Unable to remove Lifecycle observing, no window lifecycle");
                break;
            }

            lifecycle.removeObserver(this);

            QLog.i("C-TextTime", "Window lifecycle observing removed");
        }
        while (false);

        textViewRef = null;
        nextTime = null;
        endTime = null;
        cooldownStart = null;
        cooldownEnd = null;
    }

    public final boolean isInCooldown()
    {
        // Fields left unset by release, or a cooldown of zero or less, give false; both bounds are
        // exclusive.
        if (cooldownMillis <= 0 || cooldownStart == null || cooldownEnd == null)
        {
            return false;
        }

        long now = System.currentTimeMillis();

        return cooldownStart.getTimeInMillis() < now && cooldownEnd.getTimeInMillis() > now;
    }

    public final void updateVisibility()
    {
        if (textViewRef == null)
        {
            return;
        }

        TextView textView = (TextView) textViewRef.get();

        if (textView == null)
        {
            return;
        }

        textView.getLocationOnScreen(location);

        int topY = location[1];

        // The view counts as visible only when its top edge lies in (0, screenHeight]: with
        // screenHeight 1920, a top of 0 or above the screen stops ticking even if part of the view
        // still shows, while a top of 1920 keeps it running.
        setRunning(topY > 0 && topY <= screenHeight);
    }

    public final void scheduleNext()
    {
        if (!running)
        {
            QLog.d("C-TextTime", "not scheduling next, isRunning[false]");
            return;
        }

        // Formats that show milliseconds tick every 35 ms and others every 300 ms; during cooldown
        // only static text is shown, so ticks slow to 5000 ms.
        long timeoutMillis = format != null && format.contains("SSS") ? 35 : 300;

        if (isInCooldown())
        {
            QLog.d("C-TextTime", "onCooldown");
            timeoutMillis = 5000;
        }

        // Any pending tick is cancelled first, so only one stays queued.
        if (scheduledTask != null)
        {
            scheduledTask.cancel(true);
        }

        // The text view is touched only on the UI thread; the scheduled pool only times the tick.
        scheduledTask = BelsatroWorkService.runDelayedAsync(() -> BelsatroWorkService.runOnUiThread(this::updateText), timeoutMillis);
    }

    /**
     * Each call draws once and then either queues the next call or, with no future target and no
     * cooldown, draws the field text and queues nothing.
     */
    public final void updateText()
    {
        if (textViewRef == null)
        {
            return;
        }

        TextView textView = (TextView) textViewRef.get();

        if (textView == null || TextUtils.isEmpty(format))
        {
            return;
        }

        String timeText = null;
        boolean cooldownActive = isInCooldown();

        // During cooldown the target is not advanced, because updateNextTime would replace the
        // passed target and move the cooldown window onto the new one, ending the cooldown early.
        if (!cooldownActive)
        {
            do
            {
                updateNextTime();

                if (nextTime == null || CTextUtils.isEmpty(format))
                {
                    break;
                }

                String formatCopy = format;

                // For example, a diff of 90061001 ms gives totalDays 1, hours 25, remainderHours
                // 1, mins 1, secs 1 and ms 1; a format containing dd then fills HH from
                // remainderHours, while HH:mm:ss alone fills it from hours, 25.
                long diff = nextTime.getTimeInMillis() - System.currentTimeMillis();

                int totalDays       = (int) TimeUnit.MILLISECONDS.toDays(diff);
                int hours           = (int) TimeUnit.MILLISECONDS.toHours(diff);
                int remainderHours  = (int) (TimeUnit.MILLISECONDS.toHours(diff) % 24);
                int mins            = (int) (TimeUnit.MILLISECONDS.toMinutes(diff) % 60);
                int secs            = (int) (TimeUnit.MILLISECONDS.toSeconds(diff) % 60);
                int ms              = (int) (diff % 1000);

                // Only the first dd is replaced, and the day count is not padded.
                formatCopy = formatCopy.replaceFirst("dd", String.valueOf(totalDays));

                // HH shows the hours left after whole days only when days are also shown;
                // otherwise it carries the full hour count, so no time is lost from the display.
                if (format.contains("dd"))
                {
                    formatCopy = formatCopy.replace("HH", BelsatroUtil.time().addZeroToLessThanTen(remainderHours));
                }
                else
                {
                    formatCopy = formatCopy.replace("HH", BelsatroUtil.time().addZeroToLessThanTen(hours));
                }

                formatCopy = formatCopy.replace("mm", BelsatroUtil.time().addZeroToLessThanTen(mins));
                formatCopy = formatCopy.replace("ss", BelsatroUtil.time().addZeroToLessThanTen(secs));
                // Pads milliseconds to three digits: 7 becomes 007, 42 becomes 042, and 123 stays
                // 123. String.replace is case-sensitive, so replacing ss above left SSS intact.
                formatCopy = formatCopy.replace("SSS", (ms > 9 && ms < 100 ? "0" : ms < 10 ? "00" : "") + ms);

                timeText = formatCopy;
            }
            while (false);
        }

        // A cooldown, a missing target or a blank result all fall back to the field's own text.
        if (cooldownActive || TextUtils.isEmpty(timeText))
        {
            if (fieldData != null)
            {
                textView.setText(fieldData.getText());
            }
            else
            {
                textView.setText("");
            }
        }
        else
        {
            textView.setText(timeText);
        }

        // Ticking continues while in cooldown or while the target lies ahead; otherwise the field
        // text is shown and nothing is queued, so only setRunning(true) or configure starts it
        // again.
        if (cooldownActive || (nextTime != null && nextTime.getTimeInMillis() > System.currentTimeMillis()))
        {
            scheduleNext();
        }
        else
        {
            QLog.i("C-TextTime", "No next time");

            if (fieldData != null)
            {
                textView.setText(fieldData.getText());
            }
            else
            {
                textView.setText("");
            }
        }
    }
}
