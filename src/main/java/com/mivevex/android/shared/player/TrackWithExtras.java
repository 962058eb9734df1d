/*
 * Extends Track with playback flags and per-stream metadata; each getter takes a stream id, and
 * artist and title are non-null.
 */
package com.mivevex.android.shared.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface TrackWithExtras extends Track {

	int TRACK_NUMBER_MISSING = -1;

	boolean isVariableRateAllowed();

	boolean needsSeekButtons();

	@NonNull
	String getArtist(long streamId);

	@NonNull
	String getTitle(long streamId);

	@Nullable
	String getAlbumName(long streamId);

	int getTrackNumber(long streamId);
}
