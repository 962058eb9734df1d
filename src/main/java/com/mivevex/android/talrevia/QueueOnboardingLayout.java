/*
 * Frame layout that uses an OnboardingArrowDrawable as its background. The constructor gives the
 * drawable the display density and installs it, then showArrow and setArrowOffset forward to that
 * same instance.
 */
package com.mivevex.android.talrevia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import onboarding.OnboardingArrowDrawable;

/**
 * A layout that draws an onboarding arrow as its background.
 */
public class QueueOnboardingLayout extends FrameLayout {
  public OnboardingArrowDrawable arrowDrawable = new OnboardingArrowDrawable();

  public QueueOnboardingLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Only the context is read by init, and the style passed here is 0.
    init(context, attrs, 0);
  }

  public void showArrow() {
    arrowDrawable.setShown(true);
  }

  public final void init(Context context, AttributeSet attrs, int defStyle) {
    arrowDrawable.setDensity(context.getResources().getDisplayMetrics().density);
    setBackground(arrowDrawable);
  }

  public void setArrowOffset(int arrowOffset) {
    arrowDrawable.setOffset(arrowOffset);
  }
}
