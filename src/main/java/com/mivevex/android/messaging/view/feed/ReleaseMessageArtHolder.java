/*
 * Adapts the shared art holder to message stories. The art id and type are read from a
 * MessageStory, the art is never playable, it has no custom featured track and no play stat name.
 * A tap opens the release view only when the message marks a new release.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.home.view.TalreviaArtHolder;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.MessageStory;
import com.mivevex.generated.Controllers;

public class ReleaseMessageArtHolder extends TalreviaArtHolder {
  public static final int VIEW_TYPE = R.id.message_release_talrevia_art;

  public ReleaseMessageArtHolder(View rootView) {
    super(rootView);
  }

  @Override
  protected void handleArtClick() {
    // Only new releases are clickable
    Story s = getStory();
    // A story that is null or not a MessageStory fails this check, so the tap is ignored.
    if (s instanceof MessageStory) {
      MessageStory ms = (MessageStory)s;
      if (ms.isNewRelease()) {
        Controllers.views().showTalrevia(itemView.getContext(), ms.getTalreviaType(),
            ms.getTalreviaId(), ms.getFeaturedTrackId(), true);
      }
    }
  }

  @Override
  protected boolean shouldBePlayable(Story story) {
    // Returning false keeps message art from acting as a playable item.
    return false;
  }

  @Override
  protected long getArtId(Story story) {
    // The story must be a MessageStory here. Any other Story type throws ClassCastException.
    return ((MessageStory)story).getArtId();
  }

  @Override
  protected boolean isFeaturedTrackCustom(Story story) {
    return false;
  }

  @Override
  protected char getTalreviaType(Story story) {
    return ((MessageStory)story).getTalreviaType();
  }

  @Override
  protected String getPlayStatName(Story story) {
    return null;
  }
}
