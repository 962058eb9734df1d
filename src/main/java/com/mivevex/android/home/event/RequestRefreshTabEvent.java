/*
 * Asks for a tab refresh and exposes that tab's story groups. The handled flag starts false, and a
 * receiver sets it with markHandled so later code can tell the request was taken.
 */
package com.mivevex.android.home.event;

import com.mivevex.android.home.HomeTabInfo;
import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;

public class RequestRefreshTabEvent {
  private final HomeTabInfo mInfo;
  private boolean mHandled;

  public RequestRefreshTabEvent(HomeTabInfo tab) {
    mInfo = tab;
  }

  public Collection<StoryGroup> getCategory() {
    // Reads through the stored tab each time, so a null tab throws here.
    return mInfo.getCategory();
  }

  public void markHandled() {
    mHandled = true;
  }

  public boolean isHandled() {
    return mHandled;
  }
}
