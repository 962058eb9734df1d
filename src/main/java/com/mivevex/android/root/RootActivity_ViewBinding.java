/*
 * Binds the root activity's views: the constructor looks up each required view by id under source
 * and stores it in the matching target field, and unbind sets those fields back to null. Lookups
 * that name a class also cast the view to it, and ButterKnife's Utils reports a missing or
 * mistyped view with an exception that names the field.
 */
package com.mivevex.android.root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.nowplaying.widget.NowPlayingContainer;
import com.mivevex.android.shared.RefreshListener;

import butterknife.internal.Utils;

public class RootActivity_ViewBinding implements Unbinder {
  private RootActivity target;

  @UiThread
  public RootActivity_ViewBinding(RootActivity target, View source) {
    this.target = target;

    // The quoted field names are used only in those error messages.
    target.mSwitcher = Utils.findRequiredViewAsType(source, R.id.home_switcher, "field 'mSwitcher'", RefreshListener.class);
    target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.root_container, "field 'mRootContainer'", ViewGroup.class);
    target.mWindowContainer = Utils.findRequiredViewAsType(source, R.id.window_container, "field 'mWindowContainer'", ViewGroup.class);
    target.mLookAtMe = Utils.findRequiredView(source, R.id.look_at_me_dot, "field 'mLookAtMe'");
    target.mLookatMeInner = Utils.findRequiredViewAsType(source, R.id.look_at_me_dot_inner, "field 'mLookatMeInner'", ImageView.class);
    target.mHomeSwitcher = Utils.findRequiredView(source, R.id.switcher_feed, "field 'mHomeSwitcher'");
    target.mNowPlayingContainer = Utils.findRequiredViewAsType(source, R.id.now_playing_container, "field 'mNowPlayingContainer'", NowPlayingContainer.class);
    target.mNowPlayingBg = Utils.findRequiredView(source, R.id.now_playing_bg, "field 'mNowPlayingBg'");
  }

  @Override
  @CallSuper
  public void unbind() {
    RootActivity target = this.target;
    // A second unbind finds target already null and throws, so a binding can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the activity drop its references to the view hierarchy.
    target.mSwitcher = null;
    target.mRootContainer = null;
    target.mWindowContainer = null;
    target.mLookAtMe = null;
    target.mLookatMeInner = null;
    target.mHomeSwitcher = null;
    target.mNowPlayingContainer = null;
    target.mNowPlayingBg = null;
  }
}
