/*
 * Wraps a list of FanPlaylistData in the playlists field, and its private constructor allows only
 * reflective creation.
 */
package com.mivevex.tellato.playlist.data;

import app.download.ErrorResponse;

import java.util.List;

public class
FanPlaylistsResponse extends ErrorResponse {

  private List<FanPlaylistData> playlists;

  private FanPlaylistsResponse() {}

  public List<FanPlaylistData> getPlaylists() {
    return playlists;
  }
}
