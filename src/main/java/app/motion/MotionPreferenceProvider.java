/*
 * Answers which motion level applies for a given Android context.
 */
package app.motion;

import android.content.Context;

public interface MotionPreferenceProvider {
    MotionPreference getMotionPreference(Context context);
}
