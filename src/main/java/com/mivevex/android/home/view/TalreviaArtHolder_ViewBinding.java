/*
 * Looks up the holder's three views by id at construction and fails fast if any is missing or of
 * the wrong type. It attaches a debouncing click listener to the art view that calls
 * onPlayPauseClick.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.home.widget.FeedPlayerView;

/**
 * Binds TalreviaArtHolder's views by id and routes art clicks to onPlayPauseClick. unbind clears
 * every field.
 */
public class TalreviaArtHolder_ViewBinding implements Unbinder {
  private TalreviaArtHolder target;

  /**
   * Kept so that unbind can detach the click listener after the holder's field has been nulled.
   */
  private View talreviaArtView;

  public TalreviaArtHolder_ViewBinding(final TalreviaArtHolder target, View source) {
    this.target = target;

    View view;
    target.mContainer = Utils.findRequiredView(source, R.id.talrevia_container, "field 'mContainer'");
    view = Utils.findRequiredView(source, R.id.talrevia_art, "field 'mArtView' and method 'onPlayPauseClick'");
    // The art view is looked up once and serves both as the mArtView field and as the click
    // target.
    target.mArtView = Utils.castView(view, R.id.talrevia_art, "field 'mArtView'", ImageView.class);
    talreviaArtView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayPauseClick(v);
      }
    });
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mPlayerView'", FeedPlayerView.class);
  }

  @Override
  public void unbind() {
    TalreviaArtHolder target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;
    target.mArtView = null;
    target.mPlayerView = null;

    talreviaArtView.setOnClickListener(null);
    talreviaArtView = null;
  }
}
