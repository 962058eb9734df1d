package app.player;

import android.content.Context;
import android.net.Uri;

import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;

import e2.t_2;

import h2.o0_2;

import j2.d_2;
import j2.i_2;

import s2.p_2;

import z2.m_2;

/**
 * Holds one queued track ready for playback: its queue ids, the path taken from the resolved URI,
 * the media source built for it, and whether that source reads through the audio cache.
 */
public class TrackStream
{
    public static final String USER_AGENT;

    public final long itemKey;
    public final long queueItemId;
    public final long trackId;
    public final String path;
    public final p_2 source;
    public final boolean cached;
    public final boolean preload;

    public TrackStream(long itemKey, long queueItemId, long trackId, String path, p_2 source, boolean cached, boolean preload)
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
     * Same as createWithOptions with preload set to false.
     */
    public static TrackStream create(Context context, long itemKey, TrackInfo track, float startPosition, boolean forceStreaming)
    {
        return createWithOptions(context, itemKey, track, startPosition, forceStreaming, false);
    }

    /**
     * Returns null only when an owned track has no URL info. Tracks that are not owned always fall
     * back to track.getUrl().
     */
    public static TrackStream createWithOptions(Context context, long itemKey, TrackInfo track, float startPosition, boolean forceStreaming, boolean preload)
    {
        final AudioCache cache = AudioCache.getInstance();

        Uri trackUri = null;
        boolean cacheStream = false;

        d_2.a_2 baseFactory = new i_2(context,
                o0_2.o0(context, USER_AGENT));

        boolean useHigh = Platform.getNetwork().allowsHighQualityAudio();

        if (track.isOwned()) {
            CollectionTrackURLInfo info = track.isOwnedPlaylist()
                    ? track.getPlaylistMetadata().getURLs()
                    : track.getOwnedMetadata().getURLs();

            if (info == null) {
                return null;
            }

            // Uses the high-quality URL only when the network allows it and the info has one.
            // Otherwise it uses the standard URL.
            String trackUrl = useHigh && info.hasHQAudioURL()
                    ? info.getHqAudioURL()
                    : info.getAudioURL();

            trackUri = Uri.parse(trackUrl);

            boolean cached = cache.isCached(track.getTrackID());
            // A track not yet cached is read through the cache only when playback starts at
            // position 0. A cached track is read from the cache at any start position.
            boolean cacheMode = startPosition == 0 && cache.isCachingEnabled();

            // read through the audio cache unless streaming is forced
            if (!forceStreaming && (cached || cacheMode)) {
                // Wrapping the base factory is what sets the cached flag, so isCached() reports
                // reading through the cache, not whether the track was already stored.
                baseFactory = new AudioCacheDataSource.AudioCacheDataSourceFactory(track.getTrackID(), baseFactory);
                cacheStream = true;
            }
        }

        // Still null here for any track that is not owned.
        if (trackUri == null) {
            trackUri = Uri.parse(track.getUrl());
        }

        m_2 factory = new m_2();

        s2.d0_2.b_2 builder =
                new s2.d0_2.b_2(baseFactory, factory);

        // The path comes from Uri.getPath(), which is null for a URI without a path component.
        return new TrackStream(itemKey, track.getQueueItemID(), track.getTrackID(), trackUri.getPath(), builder.b(t_2.a(trackUri)), cacheStream, preload);
    }

    public p_2 getSource()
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
        USER_AGENT = String.format("Bandcamp Android Player/%s (%s)", "3.3.6", Integer.valueOf(220489));
    }
}
