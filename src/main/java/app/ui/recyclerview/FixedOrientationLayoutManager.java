package app.ui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.j_2;

/**
 * Layout manager whose orientation is supplied once, at construction.
 */
public class FixedOrientationLayoutManager extends j_2 {
  public FixedOrientationLayoutManager(final Context context, final int orientation) {
    super(context);
    p(orientation);
  }

  @Override
  public int B() {
    return -1;
  }
}
