/*
 * Holds one segment of a value animation: a start and end value, the frames they span, and
 * optional easing curves, either one shared interpolator or separate ones for x and y. The
 * progress getters turn frames into a 0..1 fraction of the composition, compute each fraction once
 * and cache it, and containsProgress uses them to test whether a fraction falls inside the
 * segment. The numeric getters likewise unbox the generic values once into primitive fields. A
 * keyframe built without a composition covers the whole range, from 0 to 1.
 */
package animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.airbnb.lottie.LottieComposition;

public class Keyframe<T> {

    public final LottieComposition composition;
    public final T startValue;
    /**
     * Unlike startValue this is not final, so it can be filled in after construction;
     * getEndValueFloat and getEndValueInt cache it on their first call, so set it before then.
     */
    public T endValue;

    public final Interpolator interpolator;
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;

    /**
     * The frame that the keyframe starts at.
     */
    public final float startFrame;

    /**
     * May be null, which getEndProgress treats as running to the end and gives 1. It is read only
     * once, into endProgress, so it must be set before the first call to getEndProgress.
     */
    public Float endFrame;

    // Cached unboxed values and progress.
    public float startValueFloat = -3987645.8f;
    public float endValueFloat = -3987645.8f;

    public int startValueInt = 784923401;
    public int endValueInt = 784923401;

    /**
     * Float.MIN_VALUE marks a progress that has not been computed yet.
     */
    public float startProgress = Float.MIN_VALUE;
    public float endProgress = Float.MIN_VALUE;

    public PointF startControlPoint = null;
    public PointF endControlPoint = null;

    public Keyframe(LottieComposition composition, T startValue, T endValue,
            Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;

        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(LottieComposition composition, T startValue, T endValue,
            Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;

        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(LottieComposition composition, T startValue, T endValue,
            Interpolator interpolator, Interpolator xInterpolator, Interpolator yInterpolator,
            float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;

        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Static keyframe: start and end values are the same, and with no composition the progress
     * getters return 0 and 1, so it covers the whole animation.
     */
    public Keyframe(T startValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = startValue;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    public Keyframe(T startValue, T endValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * The copy has no composition, interpolators or frames, so it spans progress 0 to 1 whatever
     * frames this keyframe had.
     */
    public Keyframe<T> withValues(T startValue, T endValue) {
        return new Keyframe<>(startValue, endValue);
    }

    public boolean containsProgress(float progress) {
        // The range is half-open: when one keyframe ends where the next begins, the shared
        // fraction belongs only to the next one.
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    @Override
    public String toString() {
        return "Keyframe{"
                +"startValue=" + startValue
                +", endValue=" + endValue
                +", startFrame=" + startFrame
                +", endFrame=" + endFrame
                +", interpolator=" + interpolator
                +'}';
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        } else if (endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float durationFrames = endFrame - startFrame;
                // Example: a composition starting at frame 0 and lasting 100 frames, with a
                // keyframe from frame 20 to 50, gives start progress 0.2 and duration 30/100 =
                // 0.3, so end progress 0.5. The sum is computed in double and then narrowed to
                // float.
                double durationProgress = (double) durationFrames / composition.getDurationFrames();
                endProgress = (float) (getStartProgress() + durationProgress);
            }
        }
        return endProgress;
    }

    public float getEndValueFloat() {
        if (endValueFloat == -3987645.8f) {
            // The cast throws ClassCastException when T is not Float, and unboxing a null endValue
            // throws NullPointerException, so call this only on keyframes that hold Float values.
            endValueFloat = (Float) endValue;
        }
        return endValueFloat;
    }

    public int getEndValueInt() {
        if (endValueInt == 784923401) {
            endValueInt = (Integer) endValue;
        }
        return endValueInt;
    }

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        } else if (startProgress == Float.MIN_VALUE) {
            // Measured from the composition's start frame rather than from zero, so in a
            // composition that starts at frame 10, a keyframe at frame 10 has progress 0.
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return startProgress;
    }

    public float getStartValueFloat() {
        if (startValueFloat == -3987645.8f) {
            startValueFloat = (Float) startValue;
        }
        return startValueFloat;
    }

    public int getStartValueInt() {
        if (startValueInt == 784923401) {
            startValueInt = (Integer) startValue;
        }
        return startValueInt;
    }

    public boolean isLinear() {
        // True only when all three interpolators are null.
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }
}
