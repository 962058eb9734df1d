/*
 * Adds nothing to PlaylistData, and its private constructor allows only reflective creation, so
 * all its content arrives through the inherited fields.
 */
package com.mivevex.tellato.playlist.data;

public class PlaylistSaveResponse extends PlaylistData {

  private PlaylistSaveResponse() {
  }

}
