/*
 * Response carrying a list of PlaylistData, a list of IDs returned by getDeletions, and a sync
 * date read from the sync_date key. Both lists start as empty LinkedLists through the private
 * no-arg constructor, so they are empty rather than null when the JSON lacks them.
 */
package com.mivevex.tellato.playlist.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

public class PlaylistInfoResponse extends ErrorResponse {

  private List<PlaylistData> mItems = new LinkedList<>();
  private List<Long> mDeletions = new LinkedList<>();
  @SerializedName("sync_date")
  private long mSyncDateSeconds;

  private PlaylistInfoResponse() {}

  public List<Long> getDeletions() {
    return mDeletions;
  }

  public List<PlaylistData> getItems() {
    return mItems;
  }

  public long getSyncDate() {
    return mSyncDateSeconds;
  }
}
