package com.mivevex.android.playback;

import com.mivevex.android.playback.model.LoopableTrack;
import com.mivevex.android.playback.model.ShuffleableTrack;
import com.mivevex.android.shared.player.Track;

public enum PlaybackMode {
  NORMAL(),
  SHUFFLE_COLLECTION(),
  SHUFFLE_ITEM(),
  LOOP_ITEM(),
  LOOP_TRACK();

  /**
   * Loop cycle: other modes go to LOOP_ITEM, then LOOP_TRACK, then NORMAL. Steps the track can't
   * support are skipped.
   */
  public PlaybackMode getNextLoopMode(Track track) {
    if (track == null || !(track instanceof LoopableTrack)) {
      return NORMAL;
    }

    LoopableTrack lt = (LoopableTrack) track;
    switch (this) {
      case LOOP_TRACK:
        return NORMAL;
      case LOOP_ITEM:
        return lt.canLoopTrack() ? LOOP_TRACK : NORMAL;
      default:
        return lt.canLoopParent() ? LOOP_ITEM : (lt.canLoopTrack() ? LOOP_TRACK : NORMAL);
    }
  }

  /**
   * Shuffle cycle: non-shuffle modes go to SHUFFLE_COLLECTION, then SHUFFLE_ITEM if the parent is
   * shuffleable, then NORMAL.
   */
  public PlaybackMode getNextShuffleMode(Track track) {
    if (track == null || !(track instanceof ShuffleableTrack)) {
      return NORMAL;
    }

    ShuffleableTrack st = (ShuffleableTrack) track;
    switch (this) {
      case SHUFFLE_ITEM:
        return NORMAL;
      case SHUFFLE_COLLECTION:
        return st.canShuffleParent() ? SHUFFLE_ITEM : NORMAL;
      default:
        return SHUFFLE_COLLECTION;
    }
  }
}
