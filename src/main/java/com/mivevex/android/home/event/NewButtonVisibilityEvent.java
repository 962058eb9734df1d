/*
 * Holds whether the new button should show; unlike most events here, setIsVisible can change its
 * flag afterward.
 */
package com.mivevex.android.home.event;

public class NewButtonVisibilityEvent {
  private boolean mVisible;

  public NewButtonVisibilityEvent(boolean isVisible) {
    mVisible = isVisible;
  }

  public boolean isVisible() {
    return mVisible;
  }

  public void setIsVisible(boolean isVisible) {
    mVisible = isVisible;
  }
}
