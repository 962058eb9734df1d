/*
 * Reports reduced motion only for a non-null context whose DisplaySettings animation scale is
 * exactly zero.
 */
package app.motion;

import display.DisplaySettings;

import android.content.Context;

public class SystemMotionPreferenceProvider implements MotionPreferenceProvider {
    @Override
    public MotionPreference getMotionPreference(Context context) {
        if (context == null || DisplaySettings.getAnimationScale(context) != 0.0f) {
            return MotionPreference.STANDARD_MOTION;
        }
        return MotionPreference.REDUCED_MOTION;
    }
}
