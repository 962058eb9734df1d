/*
 * Connects NowPlayingBar to its layout: it looks up each bound view by id in the source view,
 * stores it in the target's field and installs click listeners that forward to the target's
 * handler methods. The views that got listeners are kept so unbind can remove the listeners.
 * unbind clears every field it set, and a second call throws IllegalStateException.
 */
package com.mivevex.android.nowplaying.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.cast.PlayerCastButton;
import com.mivevex.android.playback.widget.LoopToggleButton;
import com.mivevex.android.playback.widget.ShuffleToggleButton;

public class NowPlayingBar_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind; a null value marks the bindings as already cleared.
   */
  private NowPlayingBar target;

  /**
   * Each view that got a click listener is kept here so unbind can detach that listener.
   */
  private View loopToggleView;
  private View shuffleToggleView;
  private View navigationView;
  private View castView;

  public NowPlayingBar_ViewBinding(final NowPlayingBar target, View source) {
    this.target = target;

    // Required lookups throw when the id is missing from the source view, so the bar's layout must
    // contain every one of these ids.
    target.mTitleContainer = Utils.findRequiredView(source, R.id.playerview_title_container, "field 'mTitleContainer'");
    target.mArtistName = Utils.findRequiredViewAsType(source, R.id.playerview_artist, "field 'mArtistName'", TextView.class);
    target.mControlsContainer = Utils.findRequiredView(source, R.id.playerview_controls_container, "field 'mControlsContainer'");
    View view;
    // The message names both the field and the click method, so a missing view reports both
    // bindings.
    view = Utils.findRequiredView(source, R.id.playerview_looptoggle, "field 'mLoopToggleButton' and method 'onLoopToggleClicked'");
    target.mLoopToggleButton = Utils.castView(view, R.id.playerview_looptoggle, "field 'mLoopToggleButton'", LoopToggleButton.class);
    loopToggleView = view;
    // DebouncingOnClickListener drops clicks that repeat in quick succession, so each toggle
    // handler runs once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLoopToggleClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.playerview_shuffletoggle, "field 'mShuffleToggleButton' and method 'onShuffleToggleClicked'");
    target.mShuffleToggleButton = Utils.castView(view, R.id.playerview_shuffletoggle, "field 'mShuffleToggleButton'", ShuffleToggleButton.class);
    shuffleToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShuffleToggleClicked();
      }
    });
    target.mPlayingViaBCWeekly = Utils.findRequiredViewAsType(source, R.id.playing_via_bcweekly, "field 'mPlayingViaBCWeekly'", TextView.class);
    view = Utils.findRequiredView(source, R.id.now_playing_navigation_button, "field 'mNavigationButton' and method 'onNavClicked'");
    target.mNavigationButton = Utils.castView(view, R.id.now_playing_navigation_button, "field 'mNavigationButton'", TextView.class);
    navigationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.now_playing_cast_button, "field 'mCastButton' and method 'onCastButtonClicked'");
    target.mCastButton = Utils.castView(view, R.id.now_playing_cast_button, "field 'mCastButton'", PlayerCastButton.class);
    castView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCastButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    NowPlayingBar target = this.target;
    // Guards against a second unbind; NowPlayingBar sets its own unbinder to null after each
    // unbind for this reason.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields assigned in the constructor are cleared; views bound by the superclass are
    // left alone.
    target.mTitleContainer = null;
    target.mArtistName = null;
    target.mControlsContainer = null;
    target.mLoopToggleButton = null;
    target.mShuffleToggleButton = null;
    target.mPlayingViaBCWeekly = null;
    target.mNavigationButton = null;
    target.mCastButton = null;

    // Listeners are removed as well, so released views no longer call back into the bar.
    loopToggleView.setOnClickListener(null);
    loopToggleView = null;
    shuffleToggleView.setOnClickListener(null);
    shuffleToggleView = null;
    navigationView.setOnClickListener(null);
    navigationView = null;
    castView.setOnClickListener(null);
    castView = null;
  }
}
