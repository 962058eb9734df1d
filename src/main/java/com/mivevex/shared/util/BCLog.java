/*
 * Wraps android.util.Log with named loggers, each with its own minimum level. A call passes the
 * logger's level gate and formats its arguments on a per-thread builder. When the level reaches
 * the shared threshold, the call prefixes the caller's class, method and file position. It then
 * writes to android Log and, while enabled is set, to a sink that passes INFO and above to the
 * platform configuration. loadConfiguration lets a properties resource override the levels of the
 * loggers in ALL_LOGS, and Platform.setInstance calls it outside production.
 */
package com.mivevex.shared.util;

import android.util.Log;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import util.StringUtils;

/**
 * Lightweight logging wrapper.
 */
public class BCLog {

    /**
     * isLoggable, isAtThreshold and the sink compare by ordinal, so the constants must stay in
     * ascending order of severity; those comparisons never read androidLogLevel.
     */
    public enum Level {

        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        ;

        public final int androidLogLevel;

        Level(int androidLogLevel) {
            this.androidLogLevel = androidLogLevel;
        }
    }

    /**
     * Copied into each logger's level at construction, so the static loggers below start at INFO,
     * and changing this later leaves existing loggers unchanged.
     */
    public static Level defaultLevel = Level.INFO;

    /**
     * Levels at or above this get the caller location prefix. With WARN, warn output carries it
     * while info and debug do not, and error output always does.
     */
    public static Level threshold = Level.WARN;

    public Level level = defaultLevel;

    // when true, log messages are also forwarded to the platform sink
    public static boolean enabled = false;

    /**
     * Defines where logs should be forwarded to.
     */
    public static final PlatformLogSink sink = new PlatformLogSink();

    public final String tag;

    public final static BCLog BANDCAMP_LOG = new BCLog("bandcamp");
    public final static BCLog UI_LOG = new BCLog("ui");
    public final static BCLog HTTP_LOG = new BCLog("http");
    public final static BCLog API_LOG = new BCLog("api");
    public final static BCLog LOGIN_LOG = new BCLog("login");
    public final static BCLog DATA_LOG = new BCLog("data");
    public final static BCLog PLAYER_LOG = new BCLog("player");
    public final static BCLog AUDIO_CACHE_LOG = new BCLog("audiocache");
    public final static BCLog COLOR_LOG = new BCLog("color");

    public static final BCLog[] ALL_LOGS = new BCLog[]{
        BANDCAMP_LOG,UI_LOG,HTTP_LOG,API_LOG,LOGIN_LOG,DATA_LOG,PLAYER_LOG,AUDIO_CACHE_LOG,COLOR_LOG,
    };

    public BCLog(String tag) {
        this.tag = tag;
    }

    public String getTag() {return tag;}

    /**
     * Each thread reuses one builder. formatMessage clears it first and returns a String copy, so
     * the reuse is not visible to callers.
     */
    public static final ThreadLocal<StringBuilder> threadBuilder =
        new ThreadLocal<StringBuilder>() {
        @Override
        public StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    public static void forwardToSink(Level level, String tag, Throwable throwable, String message) {
        if (enabled) {
            sink.writeLog(level, tag, throwable, message);
        }
    }

    /**
     * Each item after non-empty output gets a leading space, including the one after the location
     * prefix. Without source, the objects a, null and an Object[] of 1 and null give 'a null [1,
     * null]'. An empty first string adds no separator. Only Object[] is expanded, so an int[]
     * prints through its own toString.
     */
    public static String formatMessage(boolean withSource, Object[] objects) {
        StringBuilder builder = threadBuilder.get();
        builder.setLength(0);

        if (withSource) {
            builder.append(callerLocation());
        }

        for (Object object : objects) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            if (object == null) {
                builder.append("null");
            } else if (object instanceof Object[]) {
                boolean initial = true;
                builder.append("[");

                for (Object subObject : (Object[])object) {
                    if (!initial) {
                        builder.append(", ");
                    }

                    if (subObject != null) {
                        builder.append(subObject.toString());
                    } else {
                        builder.append("null");
                    }

                    initial = false;
                }

                builder.append("]");
            } else {
                builder.append(object.toString());
            }
        }

        return builder.toString();
    }

    /**
     * Formats the caller frame as SimpleName#method(File.java:line), for example
     * Foo#bar(Foo.java:12), and returns an empty string for stacks shorter than six frames. Nested
     * classes such as BCLog$PlatformLogSink do not end in BCLog, so they count as callers.
     */
    public static CharSequence callerLocation() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int loggerIndex = -1;

        if (stack.length < 6) {
            return "";
        }

        // find the last logger frame of the first run of logger frames; the caller comes after it
        for (int i = 0; i < stack.length - 1; ++i) {
            StackTraceElement elem = stack[i];
            if (elem.getClassName() != null &&
                (elem.getClassName().endsWith("BCLog") || elem.getClassName().endsWith("BCLog2"))) {
                loggerIndex = i;
                continue;
            }

            if (loggerIndex >= 0) {
                break;
            }
        }

        // The loop stops before the last frame, so this index stays in range. If no logger frame
        // was found, it goes from -1 to 0 and the top frame is used.
        ++loggerIndex; // step to the frame of the caller
        StackTraceElement elem = stack[loggerIndex];

        StringBuilder builder = new StringBuilder();
        String clazzName = elem.getClassName();
        if (clazzName != null) {
            builder.append(clazzName.substring(clazzName.lastIndexOf('.') + 1));
        } else {
            builder.append("native");
        }
        builder.append("#");
        builder.append((elem.getMethodName() != null) ? elem.getMethodName() : "?");

        if (elem.getFileName() != null) {
            builder.append("(");
            builder.append(elem.getFileName());
            builder.append(":");
            builder.append(elem.getLineNumber());
            builder.append(")");
        }
        return builder;
    }

    public static Level getThreshold() {
        return BCLog.threshold;
    }

    /**
     * Looks up BCLog.properties relative to this class's package. Keys are BCLog.tag. plus a tag,
     * for instance BCLog.tag.http=DEBUG, and tags with no key keep their current level.
     */
    public static void loadConfiguration() {
        InputStream propIn = BCLog.class.getResourceAsStream("BCLog.properties");

        if (propIn == null) {
            try {
                android.util.Log.d("bandcamp", "No BCLog.properties resource found");
            } catch (Exception e) {
                        // tolerate unmocked android.util.Log in unit tests
                        if (!StringUtils.isEmpty(e.getMessage()) &&
                        (e.getMessage().contains("not mocked.") ||
                                "Stub!".equals(e.getMessage()))) {
                            return;
                        } else {
                            throw e;
                        }
                    }
            return;
        }

        try {
            android.util.Log.d("bandcamp", "Loading BCLog.properties");
            Properties loadedProperties = new Properties();
            loadedProperties.load(propIn);

            for (BCLog logger : ALL_LOGS) {
                String property = loadedProperties.getProperty("BCLog.tag." + logger.getTag());
                if (property != null) {
                    // valueOf needs an exact constant name such as DEBUG. Any other value throws
                    // IllegalArgumentException, which the IOException handler does not catch,
                    // though the finally block still closes the stream.
                    Level newLevel = Level.valueOf(property);
                    android.util.Log.d("bandcamp", "Setting " + logger.getTag() + " to " + newLevel);
                    logger.setLevel(newLevel);
                }
            }
        } catch (IOException e) {
            BCLog.BANDCAMP_LOG.warn("Failed to load BCLog.properties:", e);
        } finally {
            try {
                propIn.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void verbose(Object... obj) {
        Level level = Level.VERBOSE;
        if (!isLoggable(level)) {
            return;
        }

        // The gate runs first, so dropped messages skip formatting and the stack walk. Each level
        // method below repeats this pattern.
        String message = formatMessage(isAtThreshold(level), obj);
        forwardToSink(level, tag, null, message);
        android.util.Log.v(tag, message);
    }

    public void debug(Object... obj) {
        Level level = Level.DEBUG;
        if (!isLoggable(level)) {
            return;
        }

        String message = formatMessage(isAtThreshold(level), obj);
        forwardToSink(level, tag, null, message);
        android.util.Log.d(tag, message);
    }

    /**
     * The throwable reaches only android Log here. The sink gets null, and it would report
     * throwables only at ERROR anyway.
     */
    public void debugException(Throwable t, Object... obj) {
        Level level = Level.DEBUG;
        if (!isLoggable(level)) {
            return;
        }

        String message = formatMessage(isAtThreshold(level), obj);
        forwardToSink(level, tag, null, message);
        android.util.Log.d(tag, message, t);
    }

    public void info(Object... obj) {
        Level level = Level.INFO;
        if (!isLoggable(level)) {
            return;
        }

        String message = formatMessage(isAtThreshold(level), obj);
        forwardToSink(level, tag, null, message);
        android.util.Log.i(tag, message);
    }

    public void warn(Object... obj) {
        Level level = Level.WARN;
        if (!isLoggable(level)) {
            return;
        }

        String message = formatMessage(isAtThreshold(level), obj);
        forwardToSink(level, tag, null, message);
        android.util.Log.w(tag, message);
    }

    public void warnException(Throwable t, Object... obj) {
        Level level = Level.WARN;
        if (!isLoggable(level)) {
            return;
        }

        String message = formatMessage(isAtThreshold(level), obj);
        forwardToSink(level, tag, t, message);
        android.util.Log.w(tag, message, t);
    }

    /**
     * Error output skips the level gate and always includes the caller location, whatever the
     * logger's level or the threshold.
     */
    public void error(Object... obj) {
        String message = formatMessage(true, obj);
        forwardToSink(Level.ERROR, tag, null, message);
        android.util.Log.e(tag, message);
    }

    public void errorException(Throwable t, Object... obj) {
        String message = formatMessage(true, obj);
        forwardToSink(Level.ERROR, tag, t, message);
        android.util.Log.e(tag, message, t);
    }

    /**
     * Example: a logger set to WARN drops debug calls, since the DEBUG ordinal 1 is below the WARN
     * ordinal 3.
     */
    public boolean isLoggable(Level level) {
        return level.ordinal() >= this.level.ordinal();
    }

    public final boolean isAtThreshold(Level level) {
        return level.ordinal() >= getThreshold().ordinal();
    }

    public static void setThreshold(Level newThreshold) {
        threshold = newThreshold;
    }

    public static void setEnabled(boolean enabled) {
        BCLog.enabled = enabled;
    }

    public final void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static class PlatformLogSink {

        public PlatformLogSink() {
        }

        /**
         * Messages below INFO are dropped. INFO and above go to Configuration.logMessage, and a
         * throwable is reported only at ERROR. Platform.getConfiguration needs a platform instance
         * to be set.
         */
        public void writeLog(Level level, String tag, Throwable t, String msg) {
            if (level.ordinal() >= Level.INFO.ordinal()) {
                Configuration c = Platform.getConfiguration();
                c.logMessage(msg);
                if (t != null && level.ordinal() >= Level.ERROR.ordinal()) {
                    c.reportError(t);
                }
            }
        }
    }
}
