/*
 * Holds a deserialized fan list response: the fan tracks, the collection items and the
 * collected-by data, each returned unchanged by its getter.
 */
package com.mivevex.android.fan.model;

import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.shared.network.NetworkModel;

import java.util.List;

public class FanListResponse extends NetworkModel
{
  private List<FanTrack> mTrackList;
  private List<FanCollectionItem> mItems;
  private CollectedByMap mCollectedBy;

  public List<FanTrack> getTrackList()
  {
    return mTrackList;
  }

  public List<FanCollectionItem> getItems()
  {
    return mItems;
  }

  public CollectedByMap getCollectedBy()
  {
    return mCollectedBy;
  }

}
