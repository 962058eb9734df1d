/*
 * Response with no fields of its own, whose only public way to get an instance is stub(), which
 * returns a new one on each call.
 */
package com.mivevex.tellato.playlist.data;

import app.download.ErrorResponse;

public class PlaylistVisibilityResponse extends ErrorResponse {

  private PlaylistVisibilityResponse() {}

  public static PlaylistVisibilityResponse stub() {
    return new PlaylistVisibilityResponse();
  }
}
