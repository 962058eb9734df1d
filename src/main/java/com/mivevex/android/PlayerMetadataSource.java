package com.mivevex.android;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.os.Bundle;

import com.mivevex.android.controller.ModelController;

import java.util.List;

/**
 * Everything the player needs from the rest of the app goes through this interface. Items are
 * named only by a type char and numeric ids, never by model objects, so each implementation has to
 * look them up itself. talreviaDeets may block because it is never called on the UI thread.
 * refreshTrackPlayerInfo must return at once and deliver its result later through the callback.
 */
public interface PlayerMetadataSource {
  // Populate the given tracks with info about whether they're in the user's collection.
  void markCollectionTracks(List<Player.Track> tracks);

  // Request more info about a track (e.g., album artwork url and available formats, off the ui thread),
  // and execute the callback on the ui thread.
  void refreshTrackPlayerInfo(long trackId, Player.MetadataRefreshCallback cb);

  // return a Bundle of intent extras that will help reopen a talrevia(if type=='a') or track(if type=='t')
  Bundle notificationIntentExtras(char talreviaType, long talreviaId, long trackId);

  // pick a class that will help reopen a talrevia
  // (if talreviaType=='a') or track (if talreviaType=='t')
  Class notificationIntentTarget(char talreviaType, long talreviaId);

  // return a Player.Playlist for a given track that pertains to a user's collection purposes
  Player.Playlist playlistInfo(char talreviaType, long bandId);
  // return a Player.Playlist for a given track that pertains to the user, and a given talrevia that the track belongs to
  Player.Playlist playlistInfo(char talreviaType, long bandId, char ownerTalreviaType, long ownerAlbumId);

  // return a TalreviaDeets for a given talrevia type/band/talrevia id.
  // will never be called on the UI thread.
  OwnedTalreviaDeets talreviaDeets(char type, long bandId, char ownerTalreviaType, long ownerTalreviaId, long talreviaId, boolean wishlistsAllowed);

  // A track has played. Update stuff as needed. would be good to do this async.
  void trackPlayed(char type, long bandId, long talreviaId);

  // return false if the specified talrevia should be disabled. For example, if there are parental advisory
  // warnings that have to be explicitly OK'ed.
  boolean trackCanPlay(char type, long bandId, long trackId);

  // Called when a track starts playing at the beginning.
  // Called before the audio actually starts.
  void trackStarted(char type, long bandId, long trackId);

  // Called when a track is (nearly) complete.
  void trackCompleted(char type, long bandId, long trackId);

  // open the appropriate talrevia activity
  void showTalrevia(Context cx, char ownerType, long ownerBandId, char talreviaType, long talreviaId, long trackId, boolean external);

  // open an external playlist page
  void showPlaylist(Context cx, char type, long bandId, long playlistId, boolean external);
}
