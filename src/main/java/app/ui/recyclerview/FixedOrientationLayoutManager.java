package app.ui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller to the target position supplied once, at construction, snapping that item to
 * the start.
 */
public class FixedOrientationLayoutManager extends LinearSmoothScroller {
  public FixedOrientationLayoutManager(final Context context, final int targetPosition) {
    super(context);
    setTargetPosition(targetPosition);
  }

  @Override
  public int getVerticalSnapPreference() {
    return SNAP_TO_START;
  }
}
