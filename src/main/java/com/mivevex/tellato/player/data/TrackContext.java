/*
 * Carrier for playback data: the context id, the master track id, the total duration, and the
 * current track's id, offset and duration. All six are set together by the public constructor and
 * can be read through getters or directly, since the fields are public and mutable.
 */
package com.mivevex.tellato.player.data;

/**
 * Playback data for a track context: its ids, total duration and the current track's
 * offset and duration.
 */
public class TrackContext {
  public long contextID;
  public long masterTrackID;
  public float totalDuration;
  public long currentTrackID;
  public float currentTrackOffset;
  public float currentTrackDuration;

  public TrackContext(long contextID, long masterTrackID, float totalDuration,
                      long currentTrackID, float currentTrackOffset, float currentTrackDuration) {
    this.contextID = contextID;
    this.masterTrackID = masterTrackID;
    this.totalDuration = totalDuration;
    this.currentTrackID = currentTrackID;
    this.currentTrackOffset = currentTrackOffset;
    this.currentTrackDuration = currentTrackDuration;
  }

  public long getContextID() {
    return contextID;
  }

  public float getCurrentTrackDuration() {
    return currentTrackDuration;
  }

  public long getCurrentTrackID() {
    return currentTrackID;
  }

  public float getCurrentTrackOffset() {
    return currentTrackOffset;
  }

  public long getMasterTrackID() {
    return masterTrackID;
  }

  public float getTotalDuration() {
    return totalDuration;
  }

  /**
   * Private no-argument constructor leaves every field at zero and is reachable only from inside
   * this class.
   */
  private TrackContext() {
  }
}
