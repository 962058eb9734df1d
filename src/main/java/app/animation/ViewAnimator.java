/*
 * Runs one fade at a time on a single weakly held View, while subclasses supply the actual
 * ViewPropertyAnimator through createFadeIn and createFadeOut. fadeOut and fadeIn share the
 * animator field: each cancels whatever it holds before starting a new animation, and each end
 * listener sets it back to null. fadeIn passes the subclass two facts so a fade can continue from
 * the current alpha instead of jumping: whether it cancelled a running animation, and whether the
 * view was already visible.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.text2.AnimationEndListener;

import java.lang.ref.WeakReference;

abstract public class ViewAnimator<T extends View> {
    /* This class provides basic animation functionality for a single View.
       To use it, extend it (providing the View class as the parameter type), and then implement
       the createFadeIn and createFadeOut functions.
     */

    public final WeakReference<T> viewRef;
    /**
     * Null when idle. fadeIn treats a non-null value as an interrupted fade and reports that to
     * createFadeIn.
     */
    public ViewPropertyAnimator animator;

    public ViewAnimator(T view) {
        viewRef = new WeakReference<>(view);
    }

    abstract public ViewPropertyAnimator createFadeOut(T view);

    abstract public ViewPropertyAnimator createFadeIn(T view, boolean cancelledFadeOut, boolean wasVisible);

    /**
     * The given visibility, for example View.GONE or View.INVISIBLE, is applied only after the
     * alpha animation ends.
     */
    public void fadeOut(int visibility) {
        final T view = viewRef.get();
        // Only a weak reference is kept, so the view may already have been collected, and then
        // there is nothing to animate.
        if (view == null) {
            return;
        }

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        animator = createFadeOut(view);
        animator.setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                // A null window token means the view is detached from a window, so its visibility
                // is left unchanged.
                if (view.getWindowToken() != null) {
                    view.setVisibility(visibility);
                }
            }
        }).start();
    }

    public void fadeIn() {
        T view = viewRef.get();
        if (view == null) {
            return;
        }

        boolean cancelledFadeOut = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
            cancelledFadeOut = true;
        }

        // wasVisible is read before createFadeIn runs, because a subclass such as FadeViewAnimator
        // sets the view VISIBLE inside that call.
        animator = createFadeIn(view, cancelledFadeOut, (view.getVisibility() == View.VISIBLE));
        animator.setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }
        }).start();
    }
}
