package app.ui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Layout manager whose orientation is supplied once, at construction.
 */
public class FixedOrientationLayoutManager extends LinearSmoothScroller {
  public FixedOrientationLayoutManager(final Context context, final int orientation) {
    super(context);
    setTargetPosition(orientation);
  }

  @Override
  public int getVerticalSnapPreference() {
    return -1;
  }
}
