/*
 * Callback-based contract for refreshing the stream URLs of one or more tracks.
 */
package com.mivevex.android.shared.player;

public interface StreamUrlRefresher {
	interface Callback {
		void onUrlsRefreshed(Track... track);
	}

	void refreshStreamUrls(Callback callback, Track... track);
}
