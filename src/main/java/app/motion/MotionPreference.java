/*
 * The two motion levels a provider can report.
 */
package app.motion;

public enum MotionPreference {
    STANDARD_MOTION,
    REDUCED_MOTION
}
