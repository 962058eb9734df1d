package activity;

import com.mivevex.shared.util.BCLog;

/**
 * The UI log under a short name: LOG.d(...) takes the message in parts, as BCLog.debug does.
 */
public class ActivityLogger {

    public static final ActivityLogger LOG = new ActivityLogger();

    public void d(Object... obj) {
        BCLog.UI_LOG.debug(obj);
    }
}
