/*
 * Builds a playback source for one queued track and bundles it with the IDs of the queue entry it
 * belongs to. createWithOptions picks the URL. For an owned track it reads URL info from the
 * playlist or owned metadata, and may wrap the HTTP data source factory in the audio cache reader.
 * Any other track uses its plain URL. The resulting ProgressiveMediaSource, the URI path and two
 * flags are kept in final fields, which the getters return unchanged.
 */
package app.player;

import android.content.Context;
import android.net.Uri;

import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;

import androidx.media3.common.MediaItem;

import androidx.media3.common.util.Util;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;

import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import androidx.media3.extractor.DefaultExtractorsFactory;

public class TrackStream
{
    /**
     * Assigned once in the static initializer and passed to Util.getUserAgent, so every HTTP data
     * source built here sends the same agent string.
     */
    public static final String USER_AGENT;

    public final long itemKey;
    public final long queueItemId;
    public final long trackId;
    public final String path;
    public final MediaSource source;
    /**
     * True when the source reads through AudioCacheDataSource, which also happens for tracks not
     * yet cached; it does not mean the audio is already on disk.
     */
    public final boolean cached;
    public final boolean preload;

    public TrackStream(long itemKey, long queueItemId, long trackId, String path, MediaSource source, boolean cached, boolean preload)
    {
        this.itemKey = itemKey;
        this.queueItemId = queueItemId;
        this.trackId = trackId;
        this.path = path;
        this.source = source;
        this.cached = cached;
        this.preload = preload;
    }

    /**
     * Same as createWithOptions with preload false, so it can also return null.
     */
    public static TrackStream create(Context context, long itemKey, TrackInfo track, float startPosition, boolean forceStreaming)
    {
        return createWithOptions(context, itemKey, track, startPosition, forceStreaming, false);
    }

    /**
     * Returns null for an owned track that has no URL info; callers must handle that.
     */
    public static TrackStream createWithOptions(Context context, long itemKey, TrackInfo track, float startPosition, boolean forceStreaming, boolean preload)
    {
        final AudioCache cache = AudioCache.getInstance();

        Uri trackUri = null;
        boolean cacheStream = false;

        DataSource.Factory baseFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, USER_AGENT));

        // Wi-Fi picks the HQ URL, but only when the URL info has one; on other networks the normal
        // audio URL is used.
        boolean useHigh = Platform.getNetwork().isWifi();

        if (track.isOwned()) {
            CollectionTrackURLInfo info = track.isOwnedPlaylist()
                    ? track.getPlaylistMetadata().getURLs()
                    : track.getOwnedMetadata().getURLs();

            // No fallback to track.getUrl() here: an owned track without URL info yields null
            // rather than a stream.
            if (info == null) {
                return null;
            }

            String trackUrl = useHigh && info.hasHQAudioURL()
                    ? info.getHqAudioURL()
                    : info.getAudioURL();

            trackUri = Uri.parse(trackUrl);

            boolean cached = cache.isTrackCached(track.getTrackID());
            // The cache path is allowed for an already cached track at any start position. For an
            // uncached track it is allowed only when playback starts at exactly 0 and the cache
            // has a directory. A start of 12.5 on an uncached track streams directly.
            boolean cacheMode = startPosition == 0 && cache.hasCacheDir();

            // read through the audio cache unless streaming is forced
            if (!forceStreaming && (cached || cacheMode)) {
                baseFactory = new AudioCacheDataSource.AudioCacheDataSourceFactory(track.getTrackID(), baseFactory);
                cacheStream = true;
            }
        }

        // Still null only for tracks that are not owned, since every owned track either set it or
        // returned above.
        if (trackUri == null) {
            trackUri = Uri.parse(track.getUrl());
        }

        DefaultExtractorsFactory factory = new DefaultExtractorsFactory();

        ProgressiveMediaSource.Factory builder =
                new ProgressiveMediaSource.Factory(baseFactory, factory);

        // Only the URI's path part is stored, without scheme, host or query.
        return new TrackStream(itemKey, track.getQueueItemID(), track.getTrackID(), trackUri.getPath(), builder.createMediaSource(MediaItem.fromUri(trackUri)), cacheStream, preload);
    }

    public MediaSource getSource()
    {
        return source;
    }

    public long getItemKey()
    {
        return itemKey;
    }

    public long getQueueItemId()
    {
        return queueItemId;
    }

    public long getTrackId()
    {
        return trackId;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isCached()
    {
        return cached;
    }

    public boolean isPreload()
    {
        return preload;
    }

    static
    {
        USER_AGENT = String.format("Bandcamp Android Player/%s (%s)", "3.3.6", 220489);
    }
}
