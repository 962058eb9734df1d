/*
 * Turns collection, playlist, feed, fan-profile, unowned-album and WelleLia data into TrackInfo
 * lists, attaching TrackMetadata to each entry. Most builders return the list paired with the
 * index to start playback at, which falls back to 0 when nothing matches. They drop tracks without
 * a positive duration and tracks that cannot be played: not streamable, no streaming URL, or
 * offline and uncached. The file also holds the loop, state and PlaybackStatus types used by
 * Player. BackfillRequest produces a queue for a track type and, for radio, fills it later from an
 * asynchronous RadioController callback.
 */
package com.mivevex.tellato.player;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.fan.data.FanCollectionItem;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.WelleLia;
import com.mivevex.tellato.playlist.data.WelleLiaItem;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import androidx.core.util.Pair;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.radio2.RadioController;
import app.stats.ReferrerSources;
import app.user.FanSession;
import player.queue.TrackQueue;
import player.queue.UnknownCastQueue;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerTrackFactory {

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<Float> PLAYBACK_RATES
            = Arrays.asList(1f, 1.5f, 2f);

    public enum LoopMode {
        OFF,
        ON,
        ONE
    }

    public enum PlayerState {
        PLAYING,
        SEEKING,
        PAUSED,
        BUFFERING,
        STOPPED
    }

    /**
     * Mutable snapshot handed to Player.playTracks. Its fields are public and can be changed
     * directly as well as read through the getters.
     */
    public static class PlaybackStatus {

        public boolean autoplay;
        public LoopMode loop;
        public float position;
        public float playbackRate;
        public boolean shuffled;
        public boolean muted;

        /**
         * Short form for callers that do not track shuffle or mute: both start as false.
         */
        public PlaybackStatus(float pos, float rate, LoopMode loop, boolean autoplay) {
            this.position = pos;
            this.playbackRate = rate;
            this.loop = loop;
            this.autoplay = autoplay;
            this.shuffled = false;
            this.muted = false;
        }

        public PlaybackStatus(float pos, float rate, LoopMode loop, boolean autoplay,
                              boolean shuffled, boolean muted) {
            this.position = pos;
            this.playbackRate = rate;
            this.loop = loop;
            this.autoplay = autoplay;
            this.shuffled = shuffled;
            this.muted = muted;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public LoopMode getLoop() {
            return this.loop;
        }

        public float getPosition() {
            return position;
        }

        public float getPlaybackRate() {
            return playbackRate;
        }

        public boolean isMuted() {
            return muted;
        }

        public boolean isShuffled() {
            return shuffled;
        }


    }

    /**
     * The callback and the radio queue are held only weakly. If the caller keeps no other
     * reference to either, it can be collected, and the late episode response is then silently
     * dropped.
     */
    public static class BackfillRequest implements RadioController.EpisodeDetailsCallback {

        public final WeakReference<Runnable> callbackRef;
        public final BCLog log = BCLog.PLAYER_LOG;
        public final TrackInfo.TrackType trackType;
        public final long episodeId;
        public final Long itemId;
        public final Long talreviaId;

        /**
         * Together with cancelled, this makes onEpisodeDetails apply a response at most once and
         * never after cancel.
         */
        public boolean backfilled = false;
        public boolean cancelled = false;
        /**
         * Assigned only in the RADIO branch of resolveSource, and read by onEpisodeDetails.
         */
        public WeakReference<TrackQueue> radioQueueRef;

        public BackfillRequest(TrackInfo.TrackType type, long episodeId, Long itemId, Long talreviaId,
                               Runnable callback) {
            this.trackType = type;
            this.episodeId = episodeId;
            this.itemId = itemId;
            this.talreviaId = talreviaId;
            this.callbackRef = new WeakReference<>(callback);
        }

        /**
         * For RADIO this returns an empty queue at once; it is filled later by
         * onEpisodeDetails. Other types get an UnknownCastQueue only when talreviaId is set,
         * otherwise null. They are marked backfilled immediately, so a late episode callback
         * cannot run for them.
         */
        public TrackQueue resolveSource() {
            TrackQueue queue = null;
            switch (trackType) {
                case RADIO:
                    queue = TrackQueue.createEmpty();
                    this.radioQueueRef = new WeakReference<>(queue);
                    // radioQueueRef is assigned before the fetch starts, so the queue is already
                    // reachable even if the callback runs before fetchEpisodeDetails returns.
                    RadioController.getInstance().fetchEpisodeDetails(episodeId, this);
                    break;
                default:
                    // Without a talrevia id there is nothing to build a queue from, so the caller
                    // receives null.
                    if(talreviaId != null) {
                        backfilled = true;
                        queue = new UnknownCastQueue(episodeId, itemId, talreviaId);
                    }
            }
            return queue;
        }

        /**
         * Only raises a flag; the fetch already started keeps running, and its result is ignored
         * when it arrives.
         */
        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void onEpisodeDetails(RadioEpisodeDetails detailsResponse, Throwable error) {
            // On error only a log line is written: the queue stays empty and the callback is not
            // run.
            if (error != null) {
                this.log.error("Playback.BackfillRequest - error backfilling radio queue episode data:", error.getLocalizedMessage());
            } else if (!cancelled && !backfilled && detailsResponse != null) {
                this.backfilled = true;
                this.log.debug("Playback.BackfillRequest - backfilled queue radio episode data");
                // A radio episode becomes exactly one track, so the list is sized for one entry.
                List<TrackInfo> trackInfoList = new ArrayList<>(1);
                trackInfoList.add(detailsResponse.toTrackInfo());
                // The weak reference may already be cleared; in that case nothing is enqueued, but
                // the callback below still runs.
                TrackQueue queue = this.radioQueueRef.get();
                if (queue != null) {
                    queue.enqueue(trackInfoList);
                }
                // Runs after enqueue, so the callback sees the filled queue.
                Runnable callback = this.callbackRef.get();
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /**
     * Walks the stories in order and keeps each playable, streamable track with positive duration.
     * A track ID seen earlier is skipped, unless its story carries currentToken. Example: stories
     * A(track 5), B(track 5, current), C(track 7) give [5, 5, 7] with start 1. If B were not
     * current, the result would be [5, 7] with start 0.
     */
    public static Pair<List<TrackInfo>, Integer> buildFeedTracks(FeedController.FeedTab tab, List<FeedStory> storyData,
                                                                 String currentToken) {
        List<TrackInfo> newTracks = new ArrayList<>(storyData.size());
        // Holds track IDs; an ID is recorded only when its track is actually added below.
        Set<Long> callbackUrlSet = new HashSet<>(storyData.size());
        int startingPosition = 0;
        for (FeedStory metaData : storyData) {
            if (!metaData.isPlayableStoryType()) {
                continue;
            }
            UnownedTalreviaTrack track = metaData.getTrackInfo();
            if (track == null) {
                continue;
            }
            // duplicate tracks are skipped unless they belong to the current story
            boolean isCurrentItem = currentToken != null && currentToken.equals(metaData.getStoryToken());
            // The repeated-ID check comes before the streamable check. A first copy that was
            // rejected as unplayable therefore does not block a later playable copy.
            if (callbackUrlSet.contains(track.getID()) && !isCurrentItem) {
                continue;
            }
            if (track.getDuration() > 0 && track.isStreamable()) {
                callbackUrlSet.add(track.getID());
                // Sets the type on the story's own track object before it is converted, so the
                // change stays on the source data.
                track.setTrackType(TrackInfo.TrackType.FEED);
                TrackInfo detailsTrack = track.toTrackInfo(metaData.getItemURL());
                TrackMetadata metadata = new TrackMetadata.Feed(tab,
                        metaData.getStoryToken(), metaData.getReferrer(), track.getStatName());
                metadata.setOriginTab(FanSession.getAppTabContext());
                detailsTrack.setMetadata(metadata);
                newTracks.add(detailsTrack);
                // If several added stories match currentToken, the last one sets the start. With
                // no match, or an empty result, the start stays 0.
                if (currentToken != null && currentToken.equals(metaData.getStoryToken())) {
                    startingPosition = newTracks.size() - 1;
                }
            }
        }
        return new Pair<>(newTracks, startingPosition);
    }

    /**
     * The network state is read once, before the loop. While offline, only cached tracks are kept.
     * Example: tracks [t1 duration 0, t2 cached, t3 uncached], offline, trackId t3 gives [t2] with
     * start 0, because t3 itself was filtered out.
     */
    public static Pair<List<TrackInfo>, Integer> buildCollectionTracks(CollectionItem collection,
                                                                       Long trackId, TrackMetadata origin) {
        boolean online = Platform.getNetwork().isConnected();
        List<CollectionTrack> tracks = collection.getTracks();
        List<TrackInfo> newTracks = new ArrayList<>(tracks.size());
        int startingPosition = 0;
        for (CollectionTrack metaData : tracks) {
            if (metaData.getDuration() > 0 && (online || metaData.isCached())) {
                TrackInfo track = metaData.toTrackInfo(collection.getShareURL());
                CollectionTrackURLInfo urls = new CollectionTrackURLInfo(metaData.getAudioURL(), metaData.getHqAudioURL());
                TrackMetadata metadata = new TrackMetadata.Owned(urls, null);
                metadata.setOriginTab(FanSession.getAppTabContext());
                metadata.setOrigin(origin);
                track.setMetadata(metadata);

                // The art ID is read per track but only applied under the condition below;
                // otherwise the metadata keeps whatever art the track has.
                Long artID = collection.getArtID();
                // Album art is attached only for type "a" with a positive art ID, so other talrevia
                // types keep their per-track art.
                if (collection.getTalreviaType().equals("a") && artID != null && artID > 0) {
                    metadata.setAlbumArtID(artID);
                }

                newTracks.add(track);
                // A null trackId leaves the start at 0. When several entries match, the last one
                // kept wins.
                if (trackId != null && metaData.getID() == trackId) {
                    startingPosition = newTracks.size() - 1;
                }
            }
        }
        return new Pair<>(newTracks, startingPosition);
    }

    /**
     * Returns a list of zero or one tracks. It is empty when no track has this ID, or when that
     * track has no positive duration, or is offline and uncached. The metadata is built the same
     * way as in buildCollectionTracks.
     */
    public static List<TrackInfo> buildCollectionTrack(CollectionItem collectionItem,
                                                       long trackId,
                                                       TrackMetadata origin) {
        boolean online = Platform.getNetwork().isConnected();
        List<CollectionTrack> tracks = collectionItem.getTracks();
        List<TrackInfo> newTracks = new ArrayList<>(1);
        for (CollectionTrack track : tracks) {
            // A single skip test covers three cases: a different ID, a non-positive duration, or
            // being offline with an uncached track.
            if (track.getID() != trackId || !(track.getDuration() > 0) || (!online && !track.isCached())) {
                continue;
            }
            TrackInfo detailsTrack = track.toTrackInfo(collectionItem.getShareURL());
            CollectionTrackURLInfo urls = new CollectionTrackURLInfo(
                    track.getAudioURL(), track.getHqAudioURL()
            );
            TrackMetadata metadata = new TrackMetadata.Owned(urls, null);
            metadata.setOriginTab(FanSession.getAppTabContext());
            metadata.setOrigin(origin);
            detailsTrack.setMetadata(metadata);

            Long artID = collectionItem.getArtID();
            if (collectionItem.getTalreviaType().equals("a") && artID != null && artID > 0) {
                metadata.setAlbumArtID(artID);
            }

            newTracks.add(detailsTrack);
            // Stops at the first match, so a duplicate ID later in the list is never added.
            break;
        }
        return newTracks;
    }

    /**
     * Entries are matched and tagged by playlist item ID rather than track ID. The same track can
     * appear twice in a playlist, and itemID picks the exact entry to start from.
     */
    public static Pair<List<TrackInfo>, Integer> buildPlaylistTracks(Playlist playlist, Long itemID, TrackMetadata origin) {
        boolean online = Platform.getNetwork().isConnected();
        List<CollectionTrack> tracks = playlist.getTracks();
        List<TrackInfo> newTracks = new ArrayList<>(tracks.size());
        int startingPosition = 0;
        for (CollectionTrack metaData : tracks) {
            // Entries with no playlist item ID are dropped entirely, because both the metadata and
            // the start match depend on that ID.
            if (metaData.getPlaylistItemID() == null) {
                continue;
            }
            if (metaData.getDuration() > 0 && (online || metaData.isCached())) {
                // Null is passed where the collection builders pass a share URL.
                TrackInfo track = metaData.toTrackInfo(null);
                CollectionTrackURLInfo urls = new CollectionTrackURLInfo(
                        metaData.getAudioURL(), metaData.getHqAudioURL()
                );
                TrackMetadata metadata = new TrackMetadata.Playlist(playlist.getID(),
                        metaData.getPlaylistItemID(), urls);
                metadata.setOriginTab(FanSession.getAppTabContext());
                metadata.setOrigin(origin);
                track.setMetadata(metadata);
                newTracks.add(track);
                if (itemID != null && itemID.equals(metaData.getPlaylistItemID())) {
                    startingPosition = newTracks.size() - 1;
                }
            }
        }
        return new Pair<>(newTracks, startingPosition);
    }

    /**
     * Unlike the collection and playlist builders, no network check is made here. A track is kept
     * only when it has a positive duration and a non-empty streaming URL, and its metadata gets
     * null for the URL info.
     */
    public static Pair<List<TrackInfo>, Integer> buildWelleLiaTracks(WelleLia playlist, Long itemID, TrackMetadata origin) {
        List<WelleLiaItem> tracks = playlist.getItems();
        List<TrackInfo> newTracks = new ArrayList<>(tracks.size());
        int startingPosition = 0;
        for (WelleLiaItem metaData : tracks) {
            UnownedTalreviaTrack trackInfo = metaData.getTrack();
            if (trackInfo.getDuration() > 0 && !StringUtils.isEmpty(trackInfo.getStreamingURL())) {
                TrackInfo track = trackInfo.toTrackInfo();
                TrackMetadata metadata = new TrackMetadata.Playlist(playlist.getID(),
                        metaData.getItemID(), null);
                metadata.setOriginTab(FanSession.getAppTabContext());
                metadata.setOrigin(origin);
                // The referrer is derived from the playlist ID, so each track from this list
                // carries the same referrer.
                metadata.setReferrer(ReferrerSources.getWelleLiaSource(playlist.getID()));
                track.setMetadata(metadata);
                newTracks.add(track);
                if (itemID != null && itemID.equals(metaData.getItemID())) {
                    startingPosition = newTracks.size() - 1;
                }
            }
        }
        return new Pair<>(newTracks, startingPosition);
    }

    /**
     * The artId argument always goes into the metadata. For albums, details.artID is additionally
     * set as the album art. startingTrackId is compared by track ID, and a null value leaves the
     * start at 0.
     */
    public static Pair<List<TrackInfo>, Integer> buildUnownedAlbumTracks(UnownedTalreviaDetails details,
                                                                         Long startingTrackId,
                                                                         ImageId artId,
                                                                         TrackMetadata origin,
                                                                         String referrer) {
        List<UnownedTalreviaTrack> tracks = details.getTracks();
        List<TrackInfo> newTracks = new ArrayList<>(tracks.size());
        int startingPosition = 0;
        for (UnownedTalreviaTrack metaData : tracks) {
            if (metaData.getDuration() > 0 && metaData.isStreamable()) {
                TrackInfo track = metaData.toTrackInfo(details.getBandcampUrl());
                // The tab context is read for each track, not once per call.
                Integer tabContext = FanSession.getAppTabContext();
                TrackMetadata metadata = new TrackMetadata.Unowned(artId, tabContext, origin, referrer, metaData.getStatName());
                if (details.isAlbum()) {
                    metadata.setAlbumArtID(details.artID);
                }
                track.setMetadata(metadata);
                newTracks.add(track);
                if (startingTrackId != null && metaData.getID() == startingTrackId) {
                    startingPosition = newTracks.size() - 1;
                }
            }
        }
        return new Pair<>(newTracks, startingPosition);
    }

    /**
     * Only streamable items whose talrevia key has an entry in urlToTrackMap are played. List
     * capacity is taken from the map size, since that is the most tracks that can match.
     */
    public static Pair<List<TrackInfo>, Integer> buildFanProfileTracks(long fanID,
                                                                       FanController.FanProfileTab tab,
                                                                       List<FanCollectionItem> collection,
                                                                       Map<String, UnownedTalreviaTrack> urlToTrackMap,
                                                                       String startingToken,
                                                                       String referrerURL) {
        // Every streamable collection item is looked up in the map, with no de-duplication. Two
        // items that resolve to the same track therefore add it twice.
        List<TrackInfo> newTracks = new ArrayList<>(urlToTrackMap.size());
        int startingPosition = 0;
        for (FanCollectionItem item : collection) {
            // Items that are not streamable are skipped before the map lookup, even when the map
            // holds a playable track for their key.
            if (!item.isStreamable()) {
                continue;
            }
            UnownedTalreviaTrack track = urlToTrackMap.get(item.getTalreviaKey());
            if (track != null && track.isStreamable() && track.getDuration() > 0) {
                // Mutates the track object stored in urlToTrackMap, so the new type stays on the
                // map's entry after this call.
                track.setTrackType(TrackInfo.TrackType.FAN_PROFILE);
                TrackInfo detailsTrack = track.toTrackInfo(item.getUrl());
                TrackMetadata metadata = new TrackMetadata.FanProfile(
                        fanID,
                        tab,
                        item.getToken(),
                        referrerURL,
                        track.getStatName()
                );
                metadata.setOriginTab(FanSession.getAppTabContext());
                detailsTrack.setMetadata(metadata);
                newTracks.add(detailsTrack);
                // A null startingToken never matches here, which leaves the start at 0. If several
                // items share the token, the last one added wins.
                if (item.getToken().equals(startingToken)) {
                    startingPosition = newTracks.size() - 1;
                }
            }
        }
        return new Pair<>(newTracks, startingPosition);
    }
}
