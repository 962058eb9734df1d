/*
 * Represents one playable track from a fan's page, built on ServerTrackInfo, which queues, filters
 * and compares as itself alone. Setters fill in the fan id, collection flag, item token and stack
 * id. getTrackLocatorIntentExtras turns these into navigation extras, so the token must be set
 * before that call.
 */
package com.mivevex.android.fan.model;

import android.os.Bundle;

import com.mivevex.android.controller.IntentExtras;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.data.Token;

import java.util.ArrayList;
import java.util.List;

public class FanTrack extends ServerTrackInfo implements FindableTrack, PlayerView.QueuePreparer, PlayerView.TrackFilter
{
  private long mFanId;
  private boolean mIsCollectionItem;
  private Token mItemToken;
  private int mPreferredStackId;

  public FanTrack()
  {
    // Every new instance, copies included, starts with the fan collection track type and stat
    // type.
    trackType = TrackInfo.TrackType.FanCollection;
    statType = "fan_collection_play";
  }

  @Override
  public boolean equals(Track other)
  {
    // Matches only another FanTrack with the same trackId; null and every other Track type give
    // false.
    return other != null && (other instanceof FanTrack && this.trackId == ((FanTrack)other).trackId);
  }

  @Override
  public boolean shouldTrackThisTrack(Track track)
  {
    return equals(track);
  }

  @Override
  public void prepareQueue(Queue queue)
  {
    // The queue is cleared and replaced only when a URL exists for at least one network type;
    // otherwise it is left untouched.
    if (getURL(true) != null || getURL(false) != null)
    {
      queue.clear();
      queue.appendTrack(this);
    }
  }

  @Override
  public List<Track> getTrackList()
  {
    List<Track> result = new ArrayList<>(1);
    result.add(this);
    return result;
  }

  @Override
  public Track copyTrack()
  {
    FanTrack copy = new FanTrack();
    // copyFields handles the inherited fields, and the four fields of this class are copied by
    // hand below, the token by reference.
    ServerTrackInfo.copyFields(copy, this);

    copy.mPreferredStackId = this.mPreferredStackId;
    copy.mFanId = this.mFanId;
    copy.mIsCollectionItem = this.mIsCollectionItem;
    copy.mItemToken = this.mItemToken;

    return copy;
  }

  @Override
  public Bundle getTrackLocatorIntentExtras()
  {
    Bundle intentExtras = new Bundle();
    intentExtras.putString(IntentExtras.TYPE, "fan");
    intentExtras.putLong("fan_id", mFanId);
    // open the right tab on the fan's page: show_tab is 0 for a collection item, 1 otherwise
    intentExtras.putInt("show_tab", mIsCollectionItem ? 0 : 1);
    // Requires setItemToken to have been called first, since toString is invoked on mItemToken.
    intentExtras.putString("item_token", mItemToken.toString());

    return intentExtras;
  }

  @Override
  public int getPreferredStackId()
  {
    return mPreferredStackId;
  }

  public void setPreferredStackId(int stackId)
  {
    mPreferredStackId = stackId;
  }

  public void setFanId(long fanId)
  {
    mFanId = fanId;
  }

  public void setIsCollectionItem(boolean isCollectionItem)
  {
    mIsCollectionItem = isCollectionItem;
  }

  public void setItemToken(Token itemToken)
  {
    mItemToken = itemToken;
  }
}
