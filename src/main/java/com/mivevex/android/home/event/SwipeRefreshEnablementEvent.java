/*
 * Mutable flag saying whether swipe-to-refresh should be enabled; setEnabled can change it after
 * construction.
 */
package com.mivevex.android.home.event;

public class SwipeRefreshEnablementEvent {
  private boolean mEnabled;

  public SwipeRefreshEnablementEvent(boolean enabled) {
    mEnabled = enabled;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  public void setEnabled(boolean enabled) {
    mEnabled = enabled;
  }
}
