/*
 * Holds an optional vibrator service and a waveform pattern, and plays that pattern once or
 * cancels it.
 */
package com.belsatro.sdk.service.settings;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Define any settings related to specific hardware developers can use
 */
public class BelsatroHardwareSettings {

    private Vibrator vibrator;
    /**
     * A repeat index of -1 plays the pattern once without looping.
     */
    public final int NO_REPEAT = -1;
    /**
     * Alternating off and on durations in milliseconds, starting with a delay: wait 0, buzz 200,
     * pause 100, buzz 200.
     */
    private long[] vibratorPattern = {0, 200, 100, 200};
    public static final String VIBRATOR = "vibrator";

    public BelsatroHardwareSettings init(String hardware) {
        // Only VIBRATOR fetches the service; any other name leaves vibrator null, so vibrate and
        // cancelVibrator do nothing. A null name throws.
        if (hardware.equals(VIBRATOR)) {
            vibrator = BelsatroSettings.getContext().getSystemService(Vibrator.class);
        }
        return this;
    }

    /**
     *
     * @param pattern duration in milliseconds: 0, 1300, 500, 1900 ... etc ...
     */
    public BelsatroHardwareSettings setVibratorPattern(long[] pattern) {
        // A null pattern keeps the current one.
        if (pattern != null) vibratorPattern = pattern;
        return this;
    }

    public void cancelVibrator() {
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.cancel();
    }

    public void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // API 26 and later use VibrationEffect; older versions use the long[] overload.
            if (Build.VERSION.SDK_INT >= 26)
                vibrator.vibrate(VibrationEffect.createWaveform(vibratorPattern, NO_REPEAT));
            else
                vibrator.vibrate(vibratorPattern, NO_REPEAT);
        }
    }
}
