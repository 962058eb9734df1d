package com.mivevex.android.shared.widget.animation;

import android.animation.Animator;
import android.support.annotation.IntDef;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.text2.AnimationEndListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * Shows and hides a view with an animation.
 *
 * Subclasses implement the setupHideAnimator and setupShowAnimator methods to describe how
 * the animation to perform a hide/show should look.
 */

public abstract class VisibilityAnimator<T extends View> {

    /**
     * A weak reference keeps this animator from holding the view alive; show and hide do nothing
     * once the view is gone.
     */
    private final WeakReference<T> mView;

    /**
     * The animator for the View this class wraps. This is the animator used when either show()
     * or hide() was most recently called, or null once it has finished.
     */
    private ViewPropertyAnimator mAnimator;

    public VisibilityAnimator(T view) {
        mView = new WeakReference<>(view);
    }

    /**
     * Shows the View this animator is tracking by animating it from its current state.
     * A running show or hide animation is cancelled first.
     */
    public void show() {
        T v = mView.get();
        if (v == null) {
            return;
        }

        // Cancel anything we had going
        boolean wasAnimating = false;
        // wasAnimating tells the subclass the view may be partway through a hide, so it should
        // continue from the current state rather than reset it.
        if (mAnimator != null) {
            wasAnimating = true;
            mAnimator.cancel();
            mAnimator = null;
        }

        // Visibility is read before setupShowAnimator runs, because a subclass may make the view
        // VISIBLE inside it.
        mAnimator = setupShowAnimator(v, wasAnimating, v.getVisibility() == View.VISIBLE);
        mAnimator.setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation is done; forget it
                mAnimator = null;
            }
        }).start();
    }

    /**
     * Hides the View this animator is tracking by animating it out. A running show or hide
     * animation is cancelled first. When the animation ends, the view's visibility is set to
     * hiddenVisibility, provided the view is still attached to a window.
     */
    public void hide(@HiddenVisibility int hiddenVisibility) {
        final T v = mView.get();
        if (v == null) {
            return;
        }

        // Cancelling first means only the newest request runs; mAnimator always refers to the
        // animation started last.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }

        // Unlike show, no state is passed in; the hide animates from whatever state the view is
        // in.
        mAnimator = setupHideAnimator(v);
        mAnimator.setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation is done; forget it
                mAnimator = null;

                if (v.getWindowToken() != null) {
                    // Do not change this View's visibility if it has been removed from the
                    // view hierarchy during the animation, as shown by its lack of a
                    // windowToken.
                    v.setVisibility(hiddenVisibility);
                }
            }
        }).start();
    }

    /**
     * @param wasAnimating if a show or hide animation was running when show() was called.
     * @param isVisible if the view is currently visible or not.
     * @return A ViewPropertyAnimator for showing the view. Should be entirely self-contained.
     */
    protected abstract ViewPropertyAnimator setupShowAnimator(T view, boolean wasAnimating, boolean isVisible);

    /**
     * Return an animator that can transform a view from its current state to a hidden state.
     * @return A ViewPropertyAnimator for hiding the view. Should be entirely self-contained.
     */
    protected abstract ViewPropertyAnimator setupHideAnimator(T view);

    /**
     * Which types of visibility constants you can use to hide a view that this animator is hiding.
     */
    @IntDef({View.INVISIBLE, View.GONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HiddenVisibility {}
}
