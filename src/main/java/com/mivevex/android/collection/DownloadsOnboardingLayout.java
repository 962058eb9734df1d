/*
 * Frame layout whose background is an onboarding arrow drawable: the constructor creates the
 * drawable, passes it the display density and installs it as the background, and setArrowOffset
 * later moves the arrow by forwarding the offset.
 */
package com.mivevex.android.collection;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import y8.OnboardingArrowDrawable;

public class DownloadsOnboardingLayout extends FrameLayout {

    public OnboardingArrowDrawable arrowDrawable;

    public DownloadsOnboardingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowDrawable = new OnboardingArrowDrawable();  // initBackground will call setBackground
        initBackground(context, attrs, 0, 0);
    }

    public final void initBackground(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // The density is handed over before the drawable becomes the background.
        arrowDrawable.setDensity(displaymetrics.density);
        setBackground(arrowDrawable);
    }

    /**
     * This forwards straight to the drawable, which exists from construction on.
     */
    public void setArrowOffset(int offset) {
        arrowDrawable.setArrowOffset(offset);
    }
}
