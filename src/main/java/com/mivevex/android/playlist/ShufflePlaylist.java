/*
 * Playlist of a given type and collection that keeps the application and, at construction, fills
 * its track list from generateTrackList using the current track's ID.
 */
package com.mivevex.android.playlist;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;

import java.util.ArrayList;
import java.util.List;

public class ShufflePlaylist extends Player.Playlist {
	private final PlayerApplication mApp;
	
	public ShufflePlaylist(PlayerApplication app, char type, long collectionID, long curTrackID) {
		super(type, collectionID);
		mApp = app;
		tracks = generateTrackList(curTrackID);
	}

	private List<Player.Track> generateTrackList(long curTrackID) {
		ArrayList<Player.Track> newList = new ArrayList<Player.Track>();
		//TODO: generate
		return newList;
	}
}
