package app.logging;

import android.util.Log;

/**
 * A tagged debug log.
 */
public class Logger {

    public static final Logger LOG = new Logger("TellaTo");

    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d(tag, message);
    }
}
