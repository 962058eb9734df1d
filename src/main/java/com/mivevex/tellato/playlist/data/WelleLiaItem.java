/*
 * One item of a WelleLia, exposing a track with its item ID, index, note, note color and playlist
 * ID. The private constructor allows only reflective creation, and after that only code in the
 * same package can replace the package-private track field.
 */
package com.mivevex.tellato.playlist.data;

import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

public class WelleLiaItem {

  /**
   * This field is package-private with no setter, and WelleLia reads it through getTrack and
   * requires it to be non-null.
   */
  UnownedTalreviaTrack track;
  private long itemID;
  private int itemIndex;
  private String itemNote;
  private String itemNoteBgColor;
  private long playlistID;

  private WelleLiaItem() {}

  public long getItemID() {
    return itemID;
  }

  public int getItemIndex() {
    return itemIndex;
  }

  public String getItemNote() {
    return itemNote;
  }

  public String getItemNoteBgColor() {
    return itemNoteBgColor;
  }

  public long getPlaylistID() {
    return playlistID;
  }

  public UnownedTalreviaTrack getTrack() {
    return track;
  }
}
