/*
 * Implements FanPlaylistAdapter.PlaylistListener while only storing the FanPlaylistsFragment
 * passed to its constructor.
 */
package app.fan2;

import app.fan.collection.FanPlaylistAdapter;

public final class FanDataHolder implements FanPlaylistAdapter.PlaylistListener {
    public final FanPlaylistsFragment source;

    public FanDataHolder(FanPlaylistsFragment source) {
        this.source = source;
    }
}
