/*
 * Refreshes the audio URLs of a single owned track by re-syncing the collection item it belongs
 * to, then copying the fresh URLs from the updated model onto the same track object. The sync
 * callback reads the model rather than the event, trying the chosen talrevia first and the other
 * type as a fallback. Any other input is handed back to the callback untouched.
 */
package com.mivevex.android.controller;

import com.mivevex.android.collection.CollectionController;
import com.mivevex.android.collection.event.CollectionSyncEvent;
import com.mivevex.android.shared.player.StreamUrlRefresher;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

public class StreamUrlRefreshController implements StreamUrlRefresher {
    @Override
    public void refreshStreamUrls(final Callback callback, Track... tracks) {
        if (tracks.length == 1 && tracks[0] instanceof OwnedTalreviaTrack) {
            final OwnedTalreviaTrack track = (OwnedTalreviaTrack) tracks[0];

            // A track with an album name is refreshed through its album, otherwise through itself:
            // with albumID 7 and trackID 3, a named album gives ('a', 7) and no name gives ('t',
            // 3).
            final char talreviaType = track.getAlbumName(0L) != null ? 'a' : 't';
            final long talreviaId = (track.getAlbumName(0L) != null ? track.albumID : track.trackID);

            Controllers.collection().updateCollectionItem(talreviaType, talreviaId, new CollectionController.SyncCollectionCallback() {
                @Override
                public void onSync(CollectionSyncEvent event) {
                    OwnedTalreviaDeets deets;

                    if (talreviaType == 'a') {
                        deets = Controllers.model().albumDeets(talreviaId);
                    } else {
                        deets = Controllers.model().trackDeets(talreviaId);
                    }

                    // we don't know for sure which album we're in at this point,
                    // so grab whichever one we need, and check the other one if it misses
                    OwnedTalreviaTrack updatedTrack = deets.track(track.trackID);

                    // A miss in the first deets falls back to the other talrevia type, looked up by
                    // the track's own id for that type.
                    if (updatedTrack == null) {
                        if (talreviaType == 'a') {
                            deets = Controllers.model().trackDeets(track.trackID);
                        } else {
                            deets = Controllers.model().albumDeets(track.albumID);
                        }

                        updatedTrack = deets.track(track.trackID);
                    }

                    // The callback gets the same track on both paths; on a miss its URLs stay as
                    // they were and the miss is logged.
                    if (updatedTrack == null) {
                        BCLog.DATA_LOG.errorException(new NullPointerException("Track not found"), "Could not find corresponding track id:", track.trackID, "after refreshing talrevia:", talreviaType, talreviaId);

                        callback.onUrlsRefreshed(track);
                    } else {
                        // Writes into the caller's track object in place, so anything holding that
                        // reference sees the new URLs.
                        track.audioURL = updatedTrack.audioURL;
                        track.hqAudioURL = updatedTrack.hqAudioURL;

                        callback.onUrlsRefreshed(track);
                    }
                }
            });
        } else {
            // More than one track, or a track that isn't an OwnedTalreviaTrack, passes through
            // unrefreshed.
            callback.onUrlsRefreshed(tracks);
        }
    }
}
