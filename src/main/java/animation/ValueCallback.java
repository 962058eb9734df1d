package animation;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.value.LottieFrameInfo;

/*
 * Returns a fixed value, or a custom one from subclasses overriding
 * {@link #getValue(LottieFrameInfo)}.
 */
public class ValueCallback<T> {
    public BaseKeyframeAnimation<?, ?> animation = null;

    /**
     * One LottieFrameInfo is reused for every call, so getValue must not keep the object it receives.
     */
    public final LottieFrameInfo<T> frameInfo = new LottieFrameInfo<>();
    public T value;

    public ValueCallback() {
        this.value = null;
    }

    /**
     * Returns the fixed value by default, which is null after the no-argument constructor.
     */
    public T getValue(LottieFrameInfo<T> frameInfo) {
        return value;
    }

    /**
     * Final so that subclasses customise only getValue.
     */
    public final T getValueInternal(
            float startFrame,
            float endFrame,
            T startValue,
            T endValue,
            float linearKeyframeProgress,
            float keyframeProgress,
            float progress) {
        return getValue(this.frameInfo.set(
                startFrame, endFrame, startValue, endValue, linearKeyframeProgress, keyframeProgress, progress));
    }

    public final void setAnimation(BaseKeyframeAnimation<?, ?> animation) {
        this.animation = animation;
    }

    public ValueCallback(T value) {
        this.value = value;
    }
}
