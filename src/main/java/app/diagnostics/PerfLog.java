package app.diagnostics;

import android.os.SystemClock;

import com.mivevex.shared.util.BCLog;

/**
 * Marks points on the way through startup and screen creation, each with the milliseconds since
 * this log was created.
 */
public final class PerfLog {

    public static final PerfLog LOG = new PerfLog();

    public final long startTime = SystemClock.elapsedRealtime();

    public void mark(String label) {
        BCLog.UI_LOG.debug("perf:", label, SystemClock.elapsedRealtime() - startTime, "ms");
    }
}
