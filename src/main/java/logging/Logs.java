package logging;

import com.mivevex.shared.util.BCLog;

/**
 * Logs of the app's parts that have their own tag.
 */
public final class Logs {

    public static final BCLog PURCHASING = new BCLog("purchasing");

    private Logs() {
    }
}
