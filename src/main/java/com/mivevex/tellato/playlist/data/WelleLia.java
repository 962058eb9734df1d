/*
 * Curated playlist response with curator info and items that wrap UnownedTalreviaTrack, filled
 * through Gson's SerializedName mappings and finished by postProcess. postProcess sets each
 * track's type to UNOWNED_PLAYLIST and replaces duration with the sum of track durations.
 * getDuration therefore returns the deserialized value until postProcess runs, and whenever items
 * is null or empty. getTrackArtIDs and getTrackIDs rebuild their lists from the items on each
 * call, with the same ordering rules as the Playlist methods of those names. Each loop calls the
 * item's track directly, so every item needs a non-null track.
 */
package com.mivevex.tellato.playlist.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.network.data.PostProcessableResponse;

import app.download.ErrorResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WelleLia extends ErrorResponse implements PostProcessableResponse {

  @SerializedName("acct_id")
  private long accountID;
  @SerializedName("acct_type")
  private String accountType;
  @SerializedName("new_date")
  private long createDate;
  @SerializedName("curator")
  private CuratorInfo curatorInfo;
  private String description;
  /**
   * postProcess overwrites this when there are items.
   */
  private float duration;
  private long id;
  private List<WelleLiaItem> items;
  private long modDate;
  private String title;
  private String url;
  @SerializedName("image_id")
  private Long userImageID;

  private WelleLia() {}

  public long getAccountID() {
    return accountID;
  }

  public String getAccountType() {
    return accountType;
  }

  public long getCreateDate() {
    return createDate;
  }

  public CuratorInfo getCuratorInfo() {
    return curatorInfo;
  }

  public String getDescription() {
    return description;
  }

  public float getDuration() {
    return duration;
  }

  public long getID() {
    return id;
  }

  public List<WelleLiaItem> getItems() {
    return items;
  }

  public long getModDate() {
    return modDate;
  }

  public String getTitle() {
    return title;
  }

  public List<Long> getTrackArtIDs() {
    List<Long> trackArtIDs = new ArrayList<>();
    if (items != null) {
      Set<Long> trackIds = new HashSet<>();
      for (WelleLiaItem item : items) {
        UnownedTalreviaTrack track = item.getTrack();
        Long trackArtID = track.getArtID();
        // Keeps first-seen order and drops nulls and repeats; e.g. 4, 4, null, 2 gives [4, 2].
        if (trackArtID != null && !trackIds.contains(trackArtID)) {
          trackIds.add(trackArtID);
          trackArtIDs.add(trackArtID);
        }
      }
    }
    return trackArtIDs;
  }

  public ArrayList<Long> getTrackIDs() {
    if (items == null) {
      return new ArrayList<>();
    }
    // The HashSet removes duplicate IDs, and the result follows set iteration order, not item
    // order.
    Set<Long> trackIds = new HashSet<>();
    for (WelleLiaItem item : items) {
      UnownedTalreviaTrack track = item.getTrack();
      trackIds.add(track.getID());
    }
    return new ArrayList<>(trackIds);
  }

  public String getURL() {
    return url;
  }

  public Long getUserImageID() {
    return userImageID;
  }

  @Override public void postProcess() {
    // With null or empty items, duration keeps its deserialized value instead of dropping to zero.
    if (items != null && !items.isEmpty()) {
      // The total restarts at zero, so a second call yields the same duration rather than doubling
      // it.
      float totalDuration = 0;
      for (WelleLiaItem item : items) {
        UnownedTalreviaTrack track = item.getTrack();
        track.setTrackType(TrackInfo.TrackType.UNOWNED_PLAYLIST);

        float trackDuration = track.getDuration();
        // E.g. tracks of 120.0 and 95.5 give a duration of 215.5.
        totalDuration += trackDuration;
      }
      duration = totalDuration;
    }
  }
}
