/*
 * Immutable request carrying whether the app bar should be expanded.
 */
package com.mivevex.android.home.event;

public class RequestAppBarExpansionEvent {
  private final boolean mShouldExpand;

  public RequestAppBarExpansionEvent(boolean shouldExpand) {
    mShouldExpand = shouldExpand;
  }

  public boolean shouldExpand() {
    return mShouldExpand;
  }
}
