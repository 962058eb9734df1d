/*
 * Fades a plain View. Fade-out animates alpha to 0. Fade-in makes the view visible and animates
 * alpha to 1, starting from full transparency only when the view was hidden and no earlier
 * animation was interrupted.
 */
package app.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class FadeViewAnimator extends ViewAnimator<View> {

    public FadeViewAnimator(View view) {
        super(view);
    }

    @Override
    public ViewPropertyAnimator createFadeOut(View view) {
        return view.animate().alpha(0);
    }

    @Override
    public ViewPropertyAnimator createFadeIn(View view, boolean cancelledFadeOut, boolean wasVisible) {
        if (!cancelledFadeOut && !wasVisible) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        return view.animate().alpha(1);
    }
}
