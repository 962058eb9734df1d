package com.mivevex.android.shared.widget.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * A VisibilityAnimator that changes just the view's alpha.
 */

public class FadeInOutAnimator extends VisibilityAnimator<View> {

    public FadeInOutAnimator(View view) {
        super(view);
    }

    @Override
    protected ViewPropertyAnimator setupShowAnimator(View v, boolean wasAnimating, boolean isVisible) {
        // Only a hidden view that is not mid-animation starts from alpha 0; otherwise the fade
        // continues from the current alpha.
        if (!wasAnimating && !isVisible) {
            v.setAlpha(0);
        }
        // Make the view VISIBLE right away and use alpha to animate it in
        v.setVisibility(View.VISIBLE);

        return v.animate().alpha(1);
    }

    @Override
    protected ViewPropertyAnimator setupHideAnimator(View v) {
        // Visibility is left unchanged here; the base class applies the hidden visibility when the
        // fade ends.
        return v.animate().alpha(0);
    }
}
