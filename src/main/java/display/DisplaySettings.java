package display;

import android.content.Context;
import android.provider.Settings;

/**
 * Display settings that the user sets on the device.
 */
public final class DisplaySettings {

    private DisplaySettings() {
    }

    /**
     * @return the animator duration scale of the device, 1 when it is not set
     */
    public static float getAnimationScale(Context context) {
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
    }
}
