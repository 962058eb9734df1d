package com.mivevex.android.util;

/**
 * Static logging for the older classes, taking the message in parts the way the shared BCLog
 * does; each message is handed to a shared logger, so its level and sink apply.
 */
public class BCLog2 {
    private static final com.mivevex.shared.util.BCLog LOG = new com.mivevex.shared.util.BCLog("app");

    public static void d(Object... obj) {
        LOG.debug(obj);
    }

    public static void i(Object... obj) {
        LOG.info(obj);
    }

    public static void w(Object... obj) {
        LOG.warn(obj);
    }

    public static void e(Object... obj) {
        LOG.error(obj);
    }

    public static void e(Throwable t, Object... obj) {
        LOG.errorException(t, obj);
    }
}
