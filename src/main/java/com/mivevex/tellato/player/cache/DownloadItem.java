/*
 * Tracks one downloadable album, track or playlist as a list of track ids with per-track progress
 * and cache sizes, and rolls these into an overall progress fraction, completed count and state.
 * Both constructors fill the three per-track collections the same way, skipping tracks whose
 * duration is not above zero, then call recalculateProgress. updateTrackProgress and
 * markTrackComplete change one entry and recompute. State goes to DOWNLOADING through
 * markDownloading, to COMPLETE when progress reaches 1, and to STOPPED through the error setters.
 * Equality, hashing and getKey use only type and itemId.
 */
package com.mivevex.tellato.player.cache;

import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.collection.data.CollectionTrackAudioSizes;
import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.collection.data.CollectionTrackURLsResponse;
import com.mivevex.tellato.model.ModelController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DownloadItem {
    public enum ItemType {
        ALBUM, TRACK, PLAYLIST;

        public static ItemType fromString(String input) {
            if (input == null) {
                return null;
            }
            // Only the first character is read, so "album" gives ALBUM and "q7" gives PLAYLIST; an
            // unmatched letter yields null, and an empty string makes substring throw.
            String code = input.substring(0, 1);
            switch (code) {
                case "a":
                    return ALBUM;
                case "t":
                    return TRACK;
                case "q":
                    return PLAYLIST;
            }
            return null;
        }

        @Override
        public String toString() {
            // Returns the same one-letter codes fromString accepts, so a value survives a round
            // trip through both.
            switch (this) {
                case ALBUM: return "a";
                case TRACK: return "t";
                case PLAYLIST: return "q";
            }
            throw new RuntimeException("Unknown value for UserDownload.Type");
        }
    }

    public enum DownloadState {
        QUEUED, DOWNLOADING, COMPLETE, STOPPED
    }

    public enum DownloadError {
        NONE, ERROR, OFFLINE, MOBILE_PERMISSION
    }

    public final ItemType type;
    public final long itemId;
    public double progress;
    public int trackCount;
    public int completedCount;
    public final List<Long> trackIds;
    public final Map<Long, Double> trackProgress;
    public final Map<Long, Long> trackCacheSizes;
    public Map<Long, CollectionTrackAudioSizes> trackAudioSizes;
    public DownloadState state = DownloadState.QUEUED;
    public DownloadError error = DownloadError.NONE;
    public String errorMessage;
    public long priority;

    /**
     * Loads the tracks for the given type and id from ModelController; priority is not set here
     * and stays 0.
     */
    public DownloadItem(final ItemType type, long id) {
        this.type = type;
        this.itemId = id;

        final List<CollectionTrack> tracks;
        switch (type) {
            case ALBUM:
                tracks = ModelController.getInstance().getAlbumTracks(id);
                break;
            case TRACK:
                tracks = ModelController.getInstance().getTrack(id);
                break;
            case PLAYLIST:
                tracks = ModelController.getInstance().getPlaylistTracks(id);
                break;
            default:
                tracks = new ArrayList<>();
                break;
        }

        // Preprocess these records for fast access
        this.trackIds = new ArrayList<>(tracks.size());
        this.trackProgress = new HashMap<>(tracks.size());
        this.trackCacheSizes = new HashMap<>(tracks.size());
        for (CollectionTrack track : tracks) {
            // Skip tracks with no duration
            if (!(track.getDuration() > 0)) {
                continue;
            }
            Long trackId = track.getID();
            // The stored cache state becomes the starting progress, so tracks already cached count
            // toward the item's progress from the start.
            double cacheState = track.getCacheState();
            long cacheSize = track.getCacheSize();
            this.trackIds.add(trackId);
            this.trackProgress.put(trackId, cacheState);
            this.trackCacheSizes.put(trackId, cacheSize);
        }

        // Initialize progress info for this item
        recalculateProgress();
    }

    /**
     * Same preprocessing as the other constructor, but uses the caller's track list and sets the
     * priority.
     */
    public DownloadItem(final ItemType type, long id, long priority, final List<CollectionTrack> tracks) {
        this.type = type;
        this.itemId = id;
        this.priority = priority;

        // Preprocess these records for fast access
        this.trackIds = new ArrayList<>(tracks.size());
        this.trackProgress = new HashMap<>(tracks.size());
        this.trackCacheSizes = new HashMap<>(tracks.size());
        for (CollectionTrack track : tracks) {
            // Skip tracks with no duration
            if (!(track.getDuration() > 0)) {
                continue;
            }
            Long trackId = track.getID();
            double cacheState = track.getCacheState();
            long cacheSize = track.getCacheSize();
            this.trackIds.add(trackId);
            this.trackProgress.put(trackId, cacheState);
            this.trackCacheSizes.put(trackId, cacheSize);
        }

        // Initialize progress info for this item
        recalculateProgress();
    }

    public static Comparator<DownloadItem> byPriority() {
        return new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem a, DownloadItem b) {
                return a.compareByPriority(b);
            }
        };
    }

    @SuppressWarnings("ConstantConditions")
    public static List<Long> loadTrackIds(final ItemType type, long id) {
        final List<CollectionTrack> tracks;
        switch (type) {
            case ALBUM:
                tracks = ModelController.getInstance().getAlbumTracks(id);
                break;
            case TRACK:
                tracks = ModelController.getInstance().getTrack(id);
                break;
            case PLAYLIST:
                tracks = ModelController.getInstance().getPlaylistTracks(id);
                break;
            default:
                tracks = new ArrayList<>();
                break;
        }
        final List<Long> ids = new ArrayList<>(tracks.size());
        for (CollectionTrack t : tracks) {
            // Skip tracks with no duration
            if (!(t.getDuration() > 0)) {
                continue;
            }
            ids.add(t.getID());
        }
        return ids;
    }

    public boolean updateTrackProgress(long trackId, double progress) {
        // Throws for any id not loaded into this item, including ones filtered out for lacking a
        // duration.
        if (trackProgress.get(trackId) == null) {
            throw new RuntimeException("Track progress event received for an unknown track");
        }
        trackProgress.put(trackId, progress);
        // Returns whether the truncated overall progress changed; in a one-track item, moving from
        // 0.501 to 0.502 keeps 0.50 and returns false.
        return recalculateProgress();
    }

    public void markTrackComplete(long trackId, long size) {
        if (trackProgress.get(trackId) == null) {
            throw new RuntimeException("Track completed event received for an unknown track");
        }
        // Forces the track to exactly 1 so it counts as complete, and records its final size for
        // getTotalCacheSize; the change result is discarded.
        trackProgress.put(trackId, 1d);
        trackCacheSizes.put(trackId, size);
        recalculateProgress();
    }

    /**
     * Calculates download progress from cached count of tracks and their progeess individually.
     * @return true if total progress changed
     */
    public final boolean recalculateProgress() {
        double trackTotal;
        double trackCompleteTotal = 0;
        int completeCount = 0;
        // trackCount counts distinct ids in the map, while the loop below divides by every entry
        // in trackIds.
        trackCount = trackProgress.size();

        // An item with no usable tracks is reported as complete at 1, and the method returns false
        // even if progress was different before.
        if (trackCount == 0) {
            // Zero count causes divide by zero issues below. Default to complete.
            completedCount = 0;
            this.progress = 1;
            this.state = DownloadState.COMPLETE;
            return false;
        }

        // Add up the progress for all tracks in this item
        trackTotal = 0;
        for (long trackId : trackIds) {
            Double progress = trackProgress.get(trackId);
            if (progress != null) {
                trackCompleteTotal += progress;
                // Only a value of exactly 1 counts as complete; 0.999 adds to the sum but not to
                // completedCount.
                if (progress == 1) {
                    ++completeCount;
                }
            }
            trackTotal += 1.;
        }

        completedCount = completeCount;

        // Average progress from 0-1, truncated to two decimals for outside consumption
        double newProgress = (int ) (100 * (trackCompleteTotal / trackTotal)) / 100.0;
        double oldProgress = this.progress;
        this.progress = newProgress;
        // State only moves to COMPLETE here; nothing in this method moves it back if progress
        // later drops below 1.
        if (newProgress == 1) {
            this.state = DownloadState.COMPLETE;
        }

        return newProgress != oldProgress;
    }

    public boolean hasAllTrackData(CollectionTrackURLsResponse resp) {
        // Any missing part of the response means the data is incomplete.
        if (resp == null || resp.getTrackAudioSizes() == null || resp.getTrackURLInfos() == null) {
            return false;
        }
        final Map<Long, CollectionTrackURLInfo> trackUrls = resp.getTrackURLInfos();
        final Map<Long, CollectionTrackAudioSizes> trackSizes = resp.getTrackAudioSizes();
        // Every track in this item needs both a URL entry and a size entry; with no track ids and
        // non-null maps the result is true.
        for (long trackId : trackIds) {
            if (trackUrls.get(trackId) == null || trackSizes.get(trackId) == null) {
                return false;
            }
        }
        return true;
    }

    public int compareByPriority(DownloadItem job) {
        // Orders ascending, so an item with a smaller priority value sorts ahead of one with a
        // larger value.
        return Long.valueOf(getPriority()).compareTo(job.getPriority());
    }

    /**
     * @return true if the state was not already downloading
     */
    public boolean markDownloading() {
        DownloadState previous = this.state;
        this.state = DownloadState.DOWNLOADING;
        // Returns false when the item was already downloading, so callers can act only on the
        // transition.
        return previous != DownloadState.DOWNLOADING;
    }

    public void setOffline() {
        // Offline is recorded as a stopped item with the OFFLINE error kind, leaving errorMessage
        // untouched.
        this.state = DownloadState.STOPPED;
        this.error = DownloadError.OFFLINE;
    }

    public void setError(String message) {
        this.state = DownloadState.STOPPED;
        this.error = DownloadError.ERROR;
        // Unlike setOffline and setStopped, this also stores a message for the generic ERROR kind.
        this.errorMessage = message;
    }

    public void setStopped(DownloadError error) {
        this.state = DownloadState.STOPPED;
        this.error = error;
    }

    // Convenience accessors

    public boolean isComplete() {
        return this.state == DownloadState.COMPLETE;
    }

    public boolean isStopped() {
        return this.state == DownloadState.STOPPED;
    }

    // Public accessors

    public long getTotalUserDownloadSize() {
        long userDownloadSize = 0;
        // Expects setTrackAudioSizes to have been given a map holding an entry for every track id;
        // each entry's user download size is summed.
        for (long id : trackIds) {
            userDownloadSize += trackAudioSizes.get(id).getUserDownloadSize();
        }
        return userDownloadSize;
    }

    public long getTrackUserDownloadSize(long trackid) {
        // Returns 0 both before sizes are set and for a track the map does not cover.
        if (trackAudioSizes == null) {
            return 0;
        }
        CollectionTrackAudioSizes audioSize = trackAudioSizes.get(trackid);
        if (audioSize == null) {
            return 0;
        }
        return audioSize.getUserDownloadSize();
    }

    public long getItemId() {
        return itemId;
    }

    public double getProgress() {
        return progress;
    }

    public DownloadState getState() {
        return state;
    }

    public DownloadError getError() {
        return error;
    }

    public List<Long> getTrackIds() {
        return trackIds;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public ItemType getType() {
        return type;
    }

    public List<Long> getIncompleteTrackIds() {
        List<Long> ids = new ArrayList<>();
        for (long id : trackIds) {
            Double progress = trackProgress.get(id);
            // A track counts as incomplete when it has no recorded progress or any value below 1.
            if (progress == null || progress < 1) {
                ids.add(id);
            }
        }
        return ids;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public long getPriority() {
        return priority;
    }

    public void setTrackAudioSizes(Map<Long, CollectionTrackAudioSizes> trackAudioSizes) {
        this.trackAudioSizes = trackAudioSizes;
    }

    public long getTotalCacheSize() {
        long total = 0;
        // Sums the sizes from the constructors' cache sizes plus any final sizes written by
        // markTrackComplete.
        for (long size : trackCacheSizes.values()) {
            total += size;
        }
        return total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Progress, state and priority are ignored, so two items for the same album and id are
        // equal and share a hash code.
        if (o == null || getClass() != o.getClass()) return false;

        DownloadItem that = (DownloadItem) o;

        if (itemId != that.itemId) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, itemId);
    }

    public String getKey() {
        // The type code is already a single letter, so album 42 gives the key "a42".
        return type.toString().substring(0, 1) + itemId;
    }
}
