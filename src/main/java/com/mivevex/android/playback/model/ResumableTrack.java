/*
 * Extends the resumable contract with an ID lookup that takes an artist ID.
 */
package com.mivevex.android.playback.model;

public interface ResumableTrack extends Resumable {
  long getId(long pArtistId);
}
