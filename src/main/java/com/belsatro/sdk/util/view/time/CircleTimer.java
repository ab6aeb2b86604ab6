package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;

/**
 * A circle that empties as a countdown runs: the arc shows the part of the duration still left
 * until the end time. The finish listener runs when the end time is reached.
 */
public class CircleTimer extends View {

    private static final long TICK_INTERVAL = 1000L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private long endTime;
    private long duration;

    private CountDownTimer timer;

    private boolean resumeOnAttach;

    @Nullable
    private Runnable onTimerFinishesListener;

    public CircleTimer(@NonNull Context context) {
        super(context);
        init();
    }

    public CircleTimer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleTimer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float strokeWidth = getResources().getDisplayMetrics().density * 3;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.belsatro_light_gray));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.belsatro_green));
    }

    public void setOnTimerFinishesListener(@Nullable Runnable onTimerFinishesListener) {
        this.onTimerFinishesListener = onTimerFinishesListener;
    }

    /**
     * Starts counting down to endTime (epoch ms); duration (ms) is the full length of the
     * countdown, which the circle shows whole. An end time already passed finishes at once.
     */
    public void startTimer(long endTime, long duration) {
        this.endTime = endTime;
        this.duration = duration;
        resumeOnAttach = false;
        stopTimer();

        long remaining = endTime - System.currentTimeMillis();
        if (remaining <= 0) {
            invalidate();
            onFinish();
            return;
        }
        timer = new CountDownTimer(remaining, TICK_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                invalidate();
            }

            @Override
            public void onFinish() {
                timer = null;
                invalidate();
                CircleTimer.this.onFinish();
            }
        }.start();
        invalidate();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void onFinish() {
        if (onTimerFinishesListener != null) {
            onTimerFinishesListener.run();
        }
    }

    /**
     * The share of the duration still left, between 0 and 1.
     */
    private float getRemainingFraction() {
        if (duration <= 0) {
            return 0f;
        }
        long remaining = endTime - System.currentTimeMillis();
        return Math.max(0f, Math.min(1f, (float) remaining / duration));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth() / 2f;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(arcBounds, trackPaint);
        // The arc starts at the top and shrinks clockwise as time runs out.
        canvas.drawArc(arcBounds, -90f, 360f * getRemainingFraction(), false, arcPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A countdown stopped on detach resumes where the clock now is, or finishes if its end time has passed.
        if (timer == null && resumeOnAttach) {
            startTimer(endTime, duration);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        resumeOnAttach = timer != null;
        stopTimer();
        super.onDetachedFromWindow();
    }
}
