/*
 * Carries no fields of its own, so any content comes from ErrorResponse, and the private
 * constructor allows only reflective creation.
 */
package com.mivevex.tellato.playlist.data;

import app.download.ErrorResponse;

public class PlaylistDeleteResponse extends ErrorResponse {

  private PlaylistDeleteResponse() {}
}
