/*
 * Shows the no-results animation. The drawable is loaded on first start, attached to the image
 * view and held only weakly, so a later start reuses it if it is still reachable.
 */
package com.mivevex.android.discover.view;

import android.graphics.drawable.AnimationDrawable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

/**
 * A view holder for displaying a Tumbleweed.
 */
public class TumbleweedHolder extends RecyclerView.ViewHolder {
  public static final int LAYOUT = R.layout.discover_no_results;
  public static final int VIEW_TYPE = R.id.discover_tumbleweed;
  /**
   * The weak reference lets the drawable be reclaimed; start then loads and attaches a new one.
   */
  private WeakReference<AnimationDrawable> mTumbleweedDrawable = new WeakReference<AnimationDrawable>(null);

  public TumbleweedHolder(View v) {
    super(v);
  }

  /**
   * Start the tumbleweed animation.
   */
  public void start() {
    try {
      AnimationDrawable d = mTumbleweedDrawable.get();
      // Loading and attaching happen only when the reference is empty or cleared.
      if (d == null) {
        d = (AnimationDrawable) ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.tumbleweed,
            itemView.getContext().getTheme());
        ImageView tumbleweedView = (ImageView)itemView.findViewById(R.id.animation);
        tumbleweedView.setImageDrawable(d);
        mTumbleweedDrawable = new WeakReference<AnimationDrawable>(d);
      }
      if (d != null) {
        // Start, stop and start again to restart the animation.
        d.start();
        d.stop();
        d.start();
      }
    } catch (OutOfMemoryError oome) {
      // Running out of memory while loading the frames is logged, and the view is left without the
      // animation.
      BCLog.defaultLog.e(oome, "Out of memory for tumbleweed.");
    }
  }
}
