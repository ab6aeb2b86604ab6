/*
 * Gives subclasses logging under a per-instance tag and a per-instance debug switch. Each method
 * forwards to QLog.log with this object's flag rather than QLog's static one, so one service can
 * be quieted without affecting the others.
 */
package com.belsatro.sdk.service.log;

/**
 * Base for services that log under their own tag; the tag defaults to the class name.
 */
public abstract class BelsatroLogService {

    /**
     * getClass() is resolved at run time, so the default tag is the subclass's simple name.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Starts true, so every level is written until setDebug(false); after that only e and w get
     * through.
     */
    private boolean debug = true;

    public BelsatroLogService() {
    }

    public BelsatroLogService(String tag) {
        this.TAG = tag;
    }

    public void setTag(String tag) {
        this.TAG = tag;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return debug;
    }

    // region log
    public void e(String message, Object... args) {
        // The numbers are QLog's level codes: 1 error, 2 warning, 3 info, 0 debug.
        QLog.log(null, TAG, message, 1, debug, args);
    }
    public void w(String message, Object... args) {
        QLog.log(null, TAG, message, 2, debug, args);
    }
    public void i(String message, Object... args) {
        QLog.log(null, TAG, message, 3, debug, args);
    }
    public void d(String message, Object... args) {
        QLog.log(null, TAG, message, 0, debug, args);
    }

    public void e(Throwable t, String message, Object... args) {
        QLog.log(t, TAG, message, 1, debug, args);
    }
    public void w(Throwable t, String message, Object... args) {
        QLog.log(t, TAG, message, 2, debug, args);
    }
    public void i(Throwable t, String message, Object... args) {
        QLog.log(t, TAG, message, 3, debug, args);
    }
    public void d(Throwable t, String message, Object... args) {
        QLog.log(t, TAG, message, 0, debug, args);
    }
    // endregion
}
