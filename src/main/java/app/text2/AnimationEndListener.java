package app.text2;

import android.animation.Animator;

/**
 * An animator listener for callers that only react to the end of an animation. The start, cancel
 * and repeat callbacks do nothing; subclasses implement onAnimationEnd, which the animator also
 * calls after a cancel.
 */
public abstract class AnimationEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
