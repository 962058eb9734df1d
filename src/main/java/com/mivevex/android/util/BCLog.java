package com.mivevex.android.util;

import com.mivevex.shared.util.BCLog.Level;

/**
 * Static logging for the older classes. Callers guard their messages with on(); each message is
 * handed to a shared logger, so its level and sink apply.
 */
public class BCLog {
    private static final com.mivevex.shared.util.BCLog LOG = new com.mivevex.shared.util.BCLog("app");

    /**
     * True when the logger takes debug messages, that is when logging is turned up for debugging.
     */
    public static boolean on() {
        return LOG.isLoggable(Level.DEBUG);
    }

    public static void d(String msg) {
        LOG.debug(msg);
    }

    public static void d(String msg, Throwable t) {
        LOG.debugException(t, msg);
    }

    public static void i(String msg) {
        LOG.info(msg);
    }

    public static void w(String msg) {
        LOG.warn(msg);
    }

    public static void w(String msg, Throwable t) {
        LOG.warnException(t, msg);
    }

    public static void e(String msg) {
        LOG.error(msg);
    }

    public static void e(String msg, Throwable t) {
        LOG.errorException(t, msg);
    }
}
