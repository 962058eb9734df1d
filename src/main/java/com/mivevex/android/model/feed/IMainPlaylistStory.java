package com.mivevex.android.model.feed;

/**
 * Marker interface for a story with track info that can be added to the main playlist.
 *
 */
public interface IMainPlaylistStory {

}
