/*
 * Shows the time left until a date in one of two ways: as one formatted sentence in a text view,
 * or as separate zero-padded day, hour, minute and second fields in a card. In text mode,
 * setEndTime builds the string once per call through updateText, and nothing here refreshes it
 * later. In layout mode, startTimer runs a one-second CountDownTimer toward startDate; each tick
 * fills the fields through updateUi, and the finish reports true to the listener. The lifecycle
 * callbacks share the restartOnStart flag: the countdown is cancelled on stop and started again on
 * start. showSeconds must be called before setStartAndEndTime for the seconds field's visibility
 * to follow it.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.ViewLifecycle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeView extends BelsatroLifecycleFrameLayout {

    private static final String TAG = "C-TimeView";

    /**
     * Values for the styleable type attribute and for setType; setType tests only TEXT_TYPE, so
     * any other value behaves as layout mode.
     */
    private static final int TEXT_TYPE = 0;
    private static final int LAYOUT_TYPE = 1;

    @IntDef({ TEXT_TYPE, LAYOUT_TYPE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TimeViewType {}

    private TextView textView;
    private TextView timeDays;
    private TextView timeHours;
    private TextView timeMinutes;
    private TextView timeSeconds;

    private LinearLayout linearLayout;

    private LinearLayout secondLayout;

    private CardView timeCard;

    /**
     * Target of the layout-mode countdown started by startTimer, stored by setStartAndEndTime.
     */
    private Date startDate;

    /**
     * Set in onStop when a live countdown was cancelled before reaching startDate, and cleared in
     * onStart once it is restarted.
     */
    private boolean restartOnStart;

    /**
     * Target of the text-mode string built by updateText; a date already past switches that string
     * to the time-ago wording.
     */
    private Date endDate;

    /**
     * Controls the seconds part of the text, the seconds field's visibility (applied by
     * updateLayout) and whether updateUi rounds minutes up.
     */
    private boolean showSeconds = false;

    /**
     * Null when no countdown runs; cancelTimer and createTimer keep at most one instance alive.
     */
    private CountDownTimer timer;

    private int currentType = TEXT_TYPE;

    private BelsatroResultListener<Boolean> timerListener;

    private String prefix = "";
    private String endText = "";
    /**
     * When non-empty, replaces the whole computed text on the next updateText call.
     */
    private String text = null;

    public TimeView(Context context) {
        super(context);
        init(context);
        readAttrs(context, null);
    }

    public TimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        readAttrs(context, attrs);
    }

    public TimeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        readAttrs(context, attrs);
    }


    private void init(Context context) {
        ViewLifecycle.attach(this).detach();

        LayoutInflater.from(context).inflate(R.layout.belsatro_time_layout, this);

        textView = findViewById(R.id.belsatro_time_view_text);
        linearLayout = findViewById(R.id.belsatro_time_view_layout);
        timeDays = findViewById(R.id.belsatro_time_view_start_days);
        timeHours = findViewById(R.id.belsatro_time_view_start_hours);
        timeMinutes = findViewById(R.id.belsatro_time_view_start_minutes);
        timeSeconds = findViewById(R.id.belsatro_time_view_seconds);
        secondLayout = findViewById(R.id.belsatro_time_view_seconds_layout);
        timeCard = findViewById(R.id.belsatro_time_view_card);
    }

    private void readAttrs(Context context, AttributeSet attributeSet) {
        if (attributeSet == null || context == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attributeSet, R.styleable.TimeView, 0, 0);

            // Only attributes actually set in XML are visited, so setType runs only when the type
            // attribute is present and the view otherwise stays in text mode; the TypedArray is
            // recycled in finally even if reading throws.
            for(int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.TimeView_type) {
                    setType(a.getInt(attr, TEXT_TYPE));
                }
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void showSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }

    public void setType(@TimeViewType int type) {
        currentType = type;
        if (isTextType()) {
            linearLayout.setVisibility(GONE);
        } else {
            textView.setVisibility(GONE);
            linearLayout.setVisibility(VISIBLE);
        }
    }

    public void setTextPrefix(String textPrefix) {
        prefix = textPrefix;
    }

    public String getTextPrefix() {
        return prefix;
    }

    public void setStartAndEndTime(Date start, Date end) {
        startDate = start;
        endDate = end;
        updateLayout();
    }

    public void setTextColor(int textColor) {
        if (isTextType()) {
            textView.setTextColor(textColor);
        }
    }

    public void setNumberTextSize(int sizeType, float textSize) {
        if (isTextType()) {
            textView.setTextSize(sizeType, textSize);
        }
    }

    public void setEndText(String text) {
        this.endText = text;
    }

    public void setOnCountDownFinishedListener(BelsatroResultListener<Boolean> listener) {
        timerListener = listener;
    }

    public void setEndTime(Date date) {
        // The text is computed once here from the current clock; later changes in time show only
        // after another call.
        endDate = date;
        updateText();
    }

    public void overrideText(String text) {
        // Takes effect on the next setEndTime call, not immediately.
        this.text = text;
    }

    public String getEndText() {
        return endText;
    }

    private void setNumberStyle(@StyleRes int style) {
        if (isTextType()) {
            textView.setTextAppearance(style);
        }
    }

    private boolean isTextType() {
        return currentType == TEXT_TYPE;
    }

    private boolean isLayoutType() {
        return LAYOUT_TYPE == currentType;
    }

    private void updateLayout() {
        if (showSeconds) {
            secondLayout.setVisibility(VISIBLE);
        } else {
            secondLayout.setVisibility(GONE);
        }
    }

    private void updateText() {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            return;
        }

        if (endDate == null) {
            return;
        }

        // An endDate equal to now still counts as remaining time; only a strictly earlier date
        // takes the elapsed branch.
        Date nowDate = new Date();
        if (endDate.before(nowDate)) {
            final String lastUpdateTimeStamp = BelsatroUtil.time().timeAgo(endDate, true);
            // Parts are joined with single spaces, so an empty prefix or end text leaves a leading
            // or trailing space.
            textView.setText(prefix + " " + lastUpdateTimeStamp + " " + endText);
            return;
        }

        // Example: 90,061,000 ms left gives 90,061 s % 60 = 1, 1,501 min % 60 = 1, 25 h % 24 = 1
        // and 1 day; each value gets its zero prefix and goes into its unit's format string.
        long toGo = endDate.getTime() - nowDate.getTime();
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(toGo) % 60);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(toGo) % 60);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(toGo) % 24);
        int days = (int) TimeUnit.MILLISECONDS.toDays(toGo);

        String sString = "";
        // Without seconds, sString stays empty, but its separating space is still added below.
        if (showSeconds) {
            sString = getTextPrefix(seconds) + BelsatroSettings.getString(R.string.belsatro_time_sec, seconds);
        }
        String dString = getTextPrefix(days) + BelsatroSettings.getString(R.string.belsatro_time_days, days);
        String hString = getTextPrefix(hours) + BelsatroSettings.getString(R.string.belsatro_time_hours, hours);
        String mString = getTextPrefix(minutes) + BelsatroSettings.getString(R.string.belsatro_time_min, minutes);

        textView.setText(prefix + " " + dString + " " + hString + " " + mString + " " + sString + " " + endText);
    }

    public void cancelTimer() {
        if (timer == null) {
            return;
        }

        // Clearing the reference lets createTimer build a fresh timer and lets onStop see that
        // nothing is running.
        timer.cancel();
        timer = null;
    }

    public void startTimer() {
        // Without a startDate nothing is shown or started; otherwise the card is made visible
        // before the countdown begins.
        if (startDate == null) {
            return;
        }

        timeCard.setVisibility(VISIBLE);
        createTimer(startDate);
    }

    private void createTimer(Date end) {
        // Remaining time is measured against the wall clock at call time, and the timer ticks
        // every 1000 ms.
        long toGo = end.getTime() - System.currentTimeMillis();

        if (timer == null) {
            //set a new Timer
            timer = new CountDownTimer(toGo, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateUi(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // The listener is read when the countdown ends, so one set after startTimer
                    // still receives the result.
                    if (timerListener != null) {
                        timerListener.onResult(true);
                    }
                }
            }.start();
        } else {
            //cancel the current timer and start a new
            cancelTimer();
            // cancelTimer has just set timer to null, so this call takes the first branch and the
            // recursion is only one level deep.
            createTimer(end);
        }
    }

    private String getTextPrefix(int i) {
        // Pads to two digits: 7 becomes 07, while 12 and 123 get no prefix.
        return (i < 10) ? "0" : "";
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
        // A countdown cancelled by onStop starts again, or finishes at once if its time has passed.
        if (restartOnStart) {
            restartOnStart = false;
            startTimer();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
        // Stopping the lifecycle cancels the countdown, so no ticks reach a stopped view. A
        // countdown that had not finished starts again in onStart.
        restartOnStart = timer != null && startDate != null && startDate.getTime() > System.currentTimeMillis();
        cancelTimer();
    }

    private void updateUi(long millisUntilFinished) {
        // Fields come from the remaining milliseconds the timer passes in; for example, 125,000 ms
        // gives 0 days, 0 hours, 2 minutes and 5 seconds, and the minutes field reads 03 when
        // seconds are hidden.
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24);
        int days = (int) TimeUnit.MILLISECONDS.toDays(millisUntilFinished);

        // Without seconds shown, round the minutes up
        if (!showSeconds) {
            minutes++;
        }

        timeDays.setText(getTextPrefix(days) + days);
        timeHours.setText(getTextPrefix(hours) + hours);
        timeMinutes.setText(getTextPrefix(minutes) + minutes);
        // The seconds field is always written; updateLayout alone decides whether it is visible.
        timeSeconds.setText(getTextPrefix(seconds) + seconds);
    }

}
