/*
 * Every public method funnels into log, which drops a message by level, formats it, and writes it
 * to the matching android.util.Log call.
 */
package com.belsatro.sdk.service.log;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Static logger over android.util.Log. Levels: 0 debug, 1 error, 2 warning, 3 info. With debug off,
 * only errors and warnings are written.
 */
public final class QLog {

    /**
     * Read only by the static shortcuts below, and starts true.
     */
    private static boolean debug = true;

    private QLog() {
    }

    public static boolean getDebug() {
        return debug;
    }

    public static void d(String tag, String message, Object... args) {
        log(null, tag, message, 0, debug, args);
    }

    public static void d(Throwable t, String tag, String message, Object... args) {
        log(t, tag, message, 0, debug, args);
    }

    public static void e(String tag, String message, Object... args) {
        log(null, tag, message, 1, debug, args);
    }

    public static void e(Throwable t, String tag, String message, Object... args) {
        log(t, tag, message, 1, debug, args);
    }

    public static void w(String tag, String message, Object... args) {
        log(null, tag, message, 2, debug, args);
    }

    public static void w(Throwable t, String tag, String message, Object... args) {
        log(t, tag, message, 2, debug, args);
    }

    public static void i(String tag, String message, Object... args) {
        log(null, tag, message, 3, debug, args);
    }

    /**
     * The debug flag is passed in on each call so that callers such as BelsatroLogService can
     * apply their own switch.
     */
    public static void log(Throwable t, String tag, String message, int level, boolean debug, Object... args) {
        // Example: level 3 with debug false returns here, while level 1 or 2 is always written,
        // whatever the flag.
        if (!debug && level != 1 && level != 2) {
            return;
        }
        // String.valueOf turns a null message into the text "null", so formatting never gets a
        // null pattern.
        String text = String.valueOf(message);
        // Formatting runs only when there are arguments, so a message containing "%" and logged
        // without arguments is written unchanged.
        if (args != null && args.length > 0) {
            try {
                // A fixed locale keeps output the same on every device; for example "%.1f" with
                // 1.5 gives "1.5", not "1,5".
                text = String.format(Locale.ENGLISH, text, args);
            } catch (IllegalFormatException e) {
                // A message that does not fit its arguments is written as it is, followed by them
                text = text + " " + Arrays.toString(args);
            }
        }
        switch (level) {
            case 1:
                Log.e(tag, text, t);
                break;
            case 2:
                Log.w(tag, text, t);
                break;
            case 3:
                Log.i(tag, text, t);
                break;
            default:
                Log.d(tag, text, t);
                break;
        }
    }
}
