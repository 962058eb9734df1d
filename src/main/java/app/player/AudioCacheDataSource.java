/*
 * Serves a track's audio to media3 from its audio cache file while the cache is still filling that
 * file, and hands off to an upstream DataSource for seeks into a partly cached track. The factory
 * asks the cache to download the track at once and makes one source per call, each wrapping a
 * fresh upstream source. Each source observes cache events, which raise the cached byte count and
 * total length or end the transfer. Reads from a partly cached file poll its length until enough
 * bytes exist or five seconds pass. After a switch to the stream, each open, read and close goes
 * to upstream.
 */
package app.player;

import android.net.Uri;

import events.CacheEvent;

import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.shared.util.BCLog;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * DataSource that reads a track from its audio cache file, waiting for cached bytes as needed.
 * Seeks into a track that is not fully cached are handed to the upstream data source.
 */
public class AudioCacheDataSource implements DataSource, Observer {

    public static class AudioCacheDataSourceFactory implements DataSource.Factory {

        public final long trackId;
        public final DataSource.Factory upstreamFactory;

        public AudioCacheDataSourceFactory(long trackId, DataSource.Factory upstreamFactory) {
            this.trackId = trackId;
            this.upstreamFactory = upstreamFactory;

            // The download starts as soon as the factory exists, so bytes may already be on disk
            // when a source is opened.
            AudioCache.getInstance().downloadImmediately(trackId);
        }

        @Override
        public DataSource createDataSource() {
            // Each source gets its own upstream instance, so a switch to the stream in one source
            // does not touch another.
            return new AudioCacheDataSource(trackId, upstreamFactory.createDataSource());
        }
    }

    public final BCLog log = BCLog.AUDIO_CACHE_LOG;


    public final long trackId;
    /**
     * Fixed at construction. Only when true does open take the file length as the full length, and
     * listeners receive the inverse as their network flag.
     */
    public final boolean isCached;
    public final DataSource upstream;

    public RandomAccessFile cacheFile;  // open file currently being read
    public final ArrayList<TransferListener> listeners;
    public boolean isOpen;
    public boolean switchedToStream;  // have we switched to a stream data source for this file?

    /**
     * Bytes known to be on disk. Set to the file length at open, and raised after that only by
     * larger PROGRESS counts for this track.
     */
    public long cachedBytes = -1;
    public long knownLength = -1;  // size of file currently being tracked; -1 when unknown
    public DataSpec spec;

    public AudioCacheDataSource(long trackId, DataSource upstream) {
        this.trackId = trackId;
        isCached = AudioCache.getInstance().isTrackCached(trackId);

        this.upstream = upstream;
        this.listeners = new ArrayList<>(1);

        // Receives cache events through update. The observer is removed when switching to the
        // stream or on close, and registered again on open.
        AudioCache.getInstance().getObservableEvents().register(this);
    }

    @Override
    public void close() throws IOException {
        AudioCache.getInstance().getObservableEvents().deleteObserver(this);
        // After a switch the cache file is already closed and the transfer end was never reported
        // here, so only upstream needs closing.
        if (switchedToStream) {
            upstream.close();
        } else {
            if (cacheFile != null) {
                cacheFile.close();
            }
            // notifyTransferEnd reports at most once per open, because it clears isOpen.
            notifyTransferEnd();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        log.debug("AudioCacheDataSource - open (" + trackId + "): " + dataSpec.length + ", isCached? " + isCached);

        this.spec = dataSpec;

        // switchedToStream is never cleared in this class, so every later open goes straight to
        // upstream.
        if (switchedToStream) {
            return upstream.open(dataSpec);
        }

        notifyTransferInitializing();

        AudioCache cacheManager = AudioCache.getInstance();
        // Observation is dropped on close and on a switch to the stream, so it is set up again on
        // every open.
        cacheManager.getObservableEvents().deleteObserver(this);
        cacheManager.getObservableEvents().register(this);
        cacheFile = new RandomAccessFile(cacheManager.fileForTrack(trackId), "r");
        cachedBytes = cacheFile.length();

        notifyTransferStarted();

        cacheFile.seek(dataSpec.position);

        if (isCached) {
            knownLength = cachedBytes;
            // Example: a cached file of 1000 bytes opened at position 200 returns 800 bytes to
            // read.
            return knownLength - dataSpec.position;
        } else {
            // Position 0 stays on the growing file. Any later position may need bytes that are not
            // cached yet.
            if (dataSpec.position > 0) {
                // seeking into a track that is not fully cached: switch to the stream data source
                log.info("AudioCacheDataSource - switching to stream datasource to fulfill " +
                        "seek request");
                switchedToStream = true;
                // With the file closed and observation dropped, upstream is the only source. The
                // cache is still asked to queue the track's download.
                cacheFile.close();
                cacheFile = null;
                cacheManager.enqueueTrack(trackId);
                cacheManager.getObservableEvents().deleteObserver(this);

                // Listeners added before the switch are only in the local list, so they are handed
                // to upstream here, before it opens.
                for (TransferListener listener : listeners) {
                    upstream.addTransferListener(listener);
                }

                return upstream.open(dataSpec);
            }

            // The length stays unknown while the file is still growing. read waits for the bytes
            // instead.
            return C.LENGTH_UNSET;
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // After a switch, new listeners must also reach upstream, which now does the transfer.
        if (switchedToStream) {
            upstream.addTransferListener(transferListener);
        }
        // Kept without duplicates, so a listener added twice is notified once.
        if (!listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    @Override
    public Uri getUri() {
        // Null until the first open.
        return spec == null ? null : spec.uri;
    }

    public final void notifyBytesTransferred(int bytesRead) {
        if (isOpen) {
            for (int i = 0; i < listeners.size(); i++) {
                // Only reports while a transfer is open, meaning between notifyTransferStarted and
                // notifyTransferEnd.
                listeners.get(i).onBytesTransferred(this, spec, !isCached, bytesRead);
            }
        }
    }

    private void notifyTransferEnd() {
        if (isOpen) {
            isOpen = false;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onTransferEnd(this, spec, !isCached);
            }
        }
    }

    public final void notifyTransferInitializing() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTransferInitializing(this, spec, !isCached);
        }
    }

    public final void notifyTransferStarted() {
        isOpen = true;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTransferStart(this, spec, !isCached);
        }
    }

    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException {
        if (switchedToStream)   {
            return upstream.read(bytes, offset, len);
        }

        if (cacheFile == null) {
            throw new IOException("AudioCacheDataSource - attempted to read null audio cache file");
        }

        // A zero-length request returns 0 without touching the file.
        if (len == 0) {
            return 0;
        }

        // Polling is skipped once the file has reached the known total length.
        if (knownLength == -1 || cacheFile.length() < knownLength) {
            Date start = new Date();
            // poll for bytes
            while (cacheFile.getFilePointer() + len >= cacheFile.length()) {
                if ((new Date()).getTime() - start.getTime() >= 5000) {
                    throw new IOException("AudioCacheDataSource - read request timed out waiting for track to load");
                }

                // isOpen goes false when a cache event ends the transfer, and close or a switch
                // also ends the wait.
                if (!isOpen || switchedToStream) {
                    log.debug("AudioCacheDataSource - source was closed before data became available, aborting");
                    return C.RESULT_END_OF_INPUT;
                }
            }
        }

        int bytesRead = cacheFile.read(bytes, offset, len);
        // A -1 at end of file is counted as zero bytes for listeners and returned unchanged.
        notifyBytesTransferred(bytesRead != -1 ? bytesRead : 0);
        return bytesRead;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CacheEvent) {
            CacheEvent event = (CacheEvent) arg;
            switch (event.getType()) {
                case PROGRESS:
                    // Only larger counts for this track are taken. The event's total becomes
                    // knownLength, so polling stops once the file reaches it.
                    if (event.getTrackId() == trackId && event.getBytesCached() > cachedBytes) {
                        cachedBytes = event.getBytesCached();
                        knownLength = event.getTotalBytes();
                    }
                    break;
                // A reset ends the transfer whatever track it concerns.
                case RESET:
                    notifyTransferEnd();
                    break;
                case PURGED:
                    if (event.getPurgedTrackIds().contains(trackId)) {
                        notifyTransferEnd();
                    }
                    break;
                case ERROR:
                    if (event.getTrackId() == trackId) {
                        notifyTransferEnd();
                    }
                    break;
                case CACHED:
                    if (event.getTrackId() == trackId) {
                        // The total from the last accepted PROGRESS event stands as the cached
                        // byte count.
                        cachedBytes = knownLength;
                        notifyTransferEnd();
                    }
                    break;
            }
        }
    }
}
