/*
 * Manages an on-disk cache of track audio and a download queue that feeds a bound
 * StreamDownloaderService one requested track at a time. A playback request for a cached track
 * fires a ready event with the local file path. Otherwise, if the service is bound, a download
 * starts and its proxy URL is reported instead; unbound requests go to the queue head, and binding
 * starts them. The service's progress, failure and completion events return through update, which
 * keeps cache bookkeeping, re-publishes them as AudioCache events and pulls the next queued track.
 * Sizes come from per-playlist-type metadata sources, and purge deletes candidate files until the
 * total fits the limit picked by the cache setting.
 */
package com.mivevex.android.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mivevex.android.proxy.StreamDownloaderService;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.android.util.Utils;
import com.mivevex.common.eventing.WeakObservable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class AudioCache implements Observer {
    // Events on audioCache.observable
    public static final String EVENT_STREAM_CACHED = "AudioCache.StreamCached";
    public static final String EVENT_STREAM_READY = "AudioCache.StreamReady";
    public static final String EVENT_STREAM_UNAVAILABLE = "AudioCache.StreamUnavailable";
    public static final String EVENT_STREAM_PROGRESS = "AudioCache.StreamProgress";
    public static final String EVENT_STREAM_FAILED = "AudioCache.StreamFailed";

    public static final Boolean DEBUG_PURGING = false;
    public static final boolean DEBUG_QUEUE = false;
    
    /**
     * This is 50 MB: when cached size plus free space exceeds it, maxCacheSize holds back
     * DISK_FUDGE_SIZE (10 MB) of that space.
     */
    public static final long NO_ROOM_AT_THE_INN = 50 * 1024 * 1024;
    
    /**
     * These are the values for maxCacheSetting. MIN caps the cache at a fixed 200 MB, MAX leaves
     * 200 MB of the usable space free, and any other value, MID included, takes half of that
     * space.
     */
    public static final int AUDIO_CACHE_MIN = 0;
    public static final int AUDIO_CACHE_MID = 1;
    public static final int AUDIO_CACHE_MAX = 2;

    public static final int DISK_FUDGE_SIZE  = 1024 * 1024 * 10; 
    
    /**
     * This is 500 MB of headroom (maxCacheSize minus cacheSize) that must be exceeded before
     * shouldUseHQ answers yes.
     */
    public static final int HQ_CACHE_SIZE_THRESHOLD = 1024 * 1024 * 500;
    // if last download didn't exceed 50 KB/s, don't use hq
    public static final int HQ_WIFI_BANDWIDTH_THRESHOLD = 50;
    
    private static final int RETRY_LIMIT = 4;

    /**
     * Per-playlist-type bookkeeping of which tracks are cached, their total size and which may be
     * purged. Purges are reported to the default source and to every registered source.
     */
    public static interface MetadataSource {
        Set<Long> allAudioCachedTracks();
        Set<Long> audioPurgeCandidates();
        boolean isAudioCached(char playlistType, long playlistID, long trackID);
        void markAudioCached(long trackID, long contentLength, int isHQ);
        void markAudioPurged(Set<Long> trackIDs);
        long audioCacheTotalSize();
        void refreshDownloadURL(long trackID, boolean hq, MetadataRefreshCallback callback);
        TrackURL trackDownloadURL(long trackID, boolean hq);
    }

    public static interface MetadataRefreshCallback {
        void onSuccess(long trackID, TrackURL result);
        void onFailure(long trackID, Throwable error);
    }
    
    public final WeakObservable observable = new WeakObservable();
    
    private final MetadataSource defaultMetadataSource;
    /**
     * Keyed by playlist type char; any type without an entry falls back to defaultMetadataSource.
     */
    private final HashMap<Character, MetadataSource> metadataSources;

    private final NetworkState networkState;

    private final File cacheDirectory;
    private final Context context;

    private long maxCacheSetting;

    /*
     * keep track of the current stream being requested; check this ID during progress/result callbacks
     * so that, in case we have jumped to a new stream after a completed one, we don't fire an
     * event for that track and instead let the new stream event be the one the app handles.
     */
    private long currentRequestedStream;

    /**
     * Lazy-calculated and reset only when track caches occur or are purged.
     */
    private long cachedCacheSize = -1;

    /**
     * Speed in KB/s from the last completed download that reported one. Starting at 0 means
     * shouldUseHQ says no until some completed download reports more than 50.
     */
    private double lastDownloadRate = 0;

    private StreamDownloaderService downloaderService;
    /**
     * Connecting subscribes this cache to the service's events and immediately tries the next
     * queued track. Disconnecting unsubscribes and clears the reference, so requestStream falls
     * back to queueing and rebinding.
     */
    private final ServiceConnection downloaderServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloaderService = ((StreamDownloaderService.Binder)service).instance();
			downloaderService.observable.addObserver(AudioCache.this);

			startDownloads();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (BCLog.on()) {
				BCLog.d("StreamDownloaderService is unbound");
			}

			downloaderService.observable.deleteObserver(AudioCache.this);
			downloaderService = null;
		}
	};

	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;


	/**
	 * Queue entry naming a track together with the playlist type and playlist it was requested
	 * from.
	 */
	public static class DownloadQueueTrack {
        private final char playlistType;
        private final long playlistId;
        private final long trackId;

		public DownloadQueueTrack(char playlistType, long playlistId, long trackId) {
			this.playlistType = playlistType;
			this.playlistId = playlistId;
			this.trackId = trackId;
		}

		@Override
		public boolean equals(Object o) {
        	boolean result;
            if (o instanceof DownloadQueueTrack) {
                DownloadQueueTrack other = (DownloadQueueTrack)o;
                result = this.playlistId == other.playlistId &&
                		this.playlistType == other.playlistType &&
                		this.trackId == other.trackId;
            } else {
            	result = super.equals(o);
            }
            return result;
        }

		@Override
		public int hashCode() {
			// Hashes only the track ID, which stays consistent with equals because equal entries
			// share a track ID. The same track from two playlists collides but stays a distinct
			// entry.
			return (int) (trackId ^ (trackId >>> 32));
		}
    }
    
    /**
     * LinkedHashSet keeps insertion order, so the head is the next download, and it ignores an
     * entry equal to one already queued.
     */
    private final Collection<DownloadQueueTrack> downloadQueue = new LinkedHashSet<AudioCache.DownloadQueueTrack>();

    public AudioCache(NetworkState networkState, MetadataSource defaultMetadataSource,
			File cacheDirectory, Context context) {
        this.networkState = networkState;
		this.defaultMetadataSource = defaultMetadataSource;
		this.metadataSources = new HashMap<Character, MetadataSource>();
        this.cacheDirectory = cacheDirectory;
        this.context = context;
        this.maxCacheSetting = AUDIO_CACHE_MID;
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * Formats the queue as [{type,playlist,track}, ...] for logging.
     */
    private static String qdump(Collection<DownloadQueueTrack> c) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String sep = "";
        for (DownloadQueueTrack t : c) {
            sb.append(sep);
            sb.append("{"+t.playlistType+","+t.playlistId+ "," + t.trackId + "}");
            sep = ", ";
        }
        sb.append("]");
        return sb.toString();
    }

    public void requestStream(char playlistType, long playlistID, final long trackID) {
        BCLog2.d("entered,", trackID);
        MetadataSource metadataSource = defaultMetadataSource;
        if (metadataSources.containsKey(playlistType)) {
            metadataSource = metadataSources.get(playlistType);
        }
        // The lookup goes to the playlist type's source. If the track is not cached, it downloads
        // now when the service is bound. If not, it moves to the queue head, where bumpTracks'
        // startDownloads binds the service and onServiceConnected starts it first.
        boolean cached = metadataSource.isAudioCached(playlistType, playlistID, trackID); 
        if (cached) {
            File file = cacheFile(trackID);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (!file.setReadable(true, false)) {
                    BCLog2.w("Unable to set cached audio file to be world-readable");
                }
            }
            String path = file.getAbsolutePath();
            fireStreamReadyEvent(trackID, path);
        } else if (downloaderService != null) {
        	downloadStream(playlistType, playlistID, trackID);
        } else {
        	bumpTracks(Collections.singleton(new DownloadQueueTrack(playlistType, playlistID, trackID)));
        }
    }
    
    private void startDownloader() {
        Intent intent = new Intent(context, StreamDownloaderService.class);
        context.bindService(intent, downloaderServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void startDownloads() {
    	// When unbound this only binds; onServiceConnected calls it again, and that second call
    	// reaches downloadNextStream.
    	if (downloaderService != null) {
    		downloadNextStream();
    	} else {
    		startDownloader();
    	}
    }

    private void stopDownloader() {
    	context.unbindService(downloaderServiceConnection);
    }

    public void registerMetadataSource(char type, MetadataSource metadataSource) throws Exception {
        // Each type holds one source; a second registration for the same type throws instead of
        // replacing it.
        if (metadataSources.containsKey(type)) {
            throw new Exception("AudioCache.registerMetadataSource('" + type + "', [source])" +
                                ": source already registered with this type.");
        }
        metadataSources.put(type, metadataSource);
    }

    public void unregisterMetadataSource(char type) {
        if (metadataSources.containsKey(type)) {
            metadataSources.remove(type);
        }
    }

    public long storageAvailable() {
    	return Utils.storageAvailableForPath(cacheDirectory.getPath());
    }
    
    public long storageMax() {
    	return Utils.storageMaxForPath(cacheDirectory.getPath());
    }
    
    public long maxCacheSize() {
        // Example with MID, 200 MB cached and 1000 MB free: max is 1200 MB, which is above 50 MB,
        // so 10 MB is held back leaving 1190 MB, and the result is 595 MB. MAX would give 990 MB.
        long audioCacheSize = AUDIO_CACHE_MID;
        if (maxCacheSetting == AUDIO_CACHE_MIN) {
            audioCacheSize = 200 * 1024 * 1024;
        } else {
            long cacheSize = cacheSize();
            long avail = storageAvailable();
            long max = cacheSize + avail;
            if (max > NO_ROOM_AT_THE_INN ) {
            	max -= DISK_FUDGE_SIZE;
            }
            if (maxCacheSetting == AUDIO_CACHE_MAX) {
                audioCacheSize = (max - 200 * 1024 * 1024);
            } else { // 1 default: "medium"
                audioCacheSize = (max / 2);
            }
        }
        return audioCacheSize;
    }

    public void setMaxCacheSetting(long setting) {
        // Changes the limit without purging; it takes effect at the next purge, which runs after
        // each new download starts or through setMaxCacheAndPurge.
        maxCacheSetting = setting;
    }
    
    public void setMaxCacheAndPurge(long setting) {
        maxCacheSetting = setting;
        purge();
    }
    
    /**
     * Sums the cached audio sizes reported by all metadata sources. Caches the result for subsequent
     * calls until a track is cached or purged, which are the only things significant enough to require
     * a recalculation.
     */
    public long cacheSize() {
        // -1 marks the sum as stale; purgeTracks and a completed download reset it to -1.
        if (cachedCacheSize == -1) {
            cachedCacheSize = defaultMetadataSource.audioCacheTotalSize();
            for (char key : metadataSources.keySet()) {
                cachedCacheSize += metadataSources.get(key).audioCacheTotalSize();
            }
        }
        return cachedCacheSize;
    }
    
    public File cacheFile(long trackID) {
    	// For example, track 42 maps to t42.mp3 in the cache directory; purgeTracks deletes files
    	// by this same name.
    	return new File(cacheDirectory, "t" + trackID + ".mp3");
    }
    
    public void clear() {
        synchronized(this) { // make sure we stop downloading before purging
            downloadQueue.clear();
        }
        // Gathers every cached track known to any source and purges them all in one pass.
        Set<Long> tracks = defaultMetadataSource.allAudioCachedTracks();
        for (char key : metadataSources.keySet()) {
            tracks.addAll(metadataSources.get(key).allAudioCachedTracks());
        }
        Set<Long> purged = purgeTracks(tracks);
        if (DEBUG_PURGING) {
            BCLog2.d("purged", purged.size(), "of", tracks.size(), "cached tracks");
        }
        if (purged.size() > 0) {
            observable.notifyObservers(new PurgeEvent(purged));
        }
        // Then deletes whatever file still sits in the directory, including ones no metadata
        // source listed.
        checkForLeftoverPoop();
    }

    public synchronized void clearQueue() {
        downloadQueue.clear();
    }

    public void queueTracks(Collection<DownloadQueueTrack> tracks) {
    	synchronized(this) {
    		this.downloadQueue.addAll(tracks);
    	}
    	startDownloads();
    }

    public void bumpTracks(Collection<DownloadQueueTrack> tracks) {
    	synchronized(this) {
    		// The old contents are re-added after the bumped tracks, and any old entry equal to a
    		// bumped one is dropped as a duplicate, so each bumped track appears once at the
    		// front. Example: queue [A,B,C] bumped with [C] becomes [C,A,B].
    		Collection<DownloadQueueTrack> stash = new ArrayList<DownloadQueueTrack>(this.downloadQueue);
    		this.downloadQueue.clear();
    		this.downloadQueue.addAll(tracks);
    		this.downloadQueue.addAll(stash);
    	}
    	startDownloads();
    }

    public synchronized void unqueueTracks(Collection<Long> tracks) {
        // queue holds DownloadQueueTrack entries, so match them by track ID
        Iterator<DownloadQueueTrack> iter = this.downloadQueue.iterator();
        // Removes every entry whose track ID is listed, whatever playlist it was queued from.
        while (iter.hasNext()) {
            if (tracks.contains(iter.next().trackId)) {
                iter.remove();
            }
        }
    }

    public boolean shouldUseHQ() {
        // All three conditions must hold. Example: a 595 MB limit with 200 MB cached leaves 395 MB
        // of headroom, so HQ is off even on fast Wi-Fi.
        boolean shouldUseHQ =
        		networkState.isOnWifi() &&
        		maxCacheSize() - cacheSize() > HQ_CACHE_SIZE_THRESHOLD &&
        		lastDownloadRate > HQ_WIFI_BANDWIDTH_THRESHOLD;
        BCLog2.d(shouldUseHQ ? "should use HQ: yes" : "should use HQ: no");
        return shouldUseHQ;
    }

    private void downloadStream(char playlistType, long playlistID, long trackID) {
        // This is set before the cached check, so the request claims the single slot.
        // downloadNextStream will not pull while it is positive, and update clears it to -1 on
        // completion or failure.
        this.currentRequestedStream = trackID;
        BCLog2.i("downloading stream:", currentRequestedStream);
        downloaderService.enableHQ(shouldUseHQ());
        MetadataSource metadataSource = defaultMetadataSource;
        if (metadataSources.containsKey(playlistType)) {
            metadataSource = metadataSources.get(playlistType);
        }
        
        boolean cached = metadataSource.isAudioCached(playlistType, playlistID, trackID);
        // When the track is already cached, the slot is released at once and the next pull is
        // posted to the main looper. It therefore runs after this call returns rather than nesting
        // inside downloadNextStream.
        if (cached) {
        	BCLog2.i(trackID, " - says audio is cached, firing STREAM_READY with local path");
            fireStreamReadyEvent(trackID, this.cacheFile(trackID).getAbsolutePath());
            this.currentRequestedStream = -1;
            // this track is already cached, so pull another track
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                	BCLog2.w("unexpected cached track encountered, posting to restart downloads");
                    startDownloads();
                }
            });
        } else {
        	// The service's stream URL is reported while the file fills in the background. purge
        	// then trims the cache to the current limit.
        	String streamURL = downloaderService.download(trackID, metadataSource, this.cacheFile(trackID));
			BCLog2.i(trackID, " - says audio is not cached, firing STREAM_READY with proxy path");
			fireStreamReadyEvent(trackID, streamURL);
            purge();
        }
    }

    private void downloadNextStream() {
        BCLog2.d("entered");
        // A positive ID means a requested stream is still in flight. The initial 0 and the -1 set
        // after a stream ends both allow a new pull.
        if (this.currentRequestedStream > 0) {
            BCLog2.i("already downloading stream", this.currentRequestedStream);
        } else if (downloaderService.isBusy()) {
            BCLog2.d("downloader service is busy, not grabbing next stream yet");
        } else {
            DownloadQueueTrack queuedTrack = dequeue();
            if (queuedTrack != null) {
            	// The Wi-Fi lock is held while queued downloads run, and downloadNextStream
            	// releases it once the queue is found empty.
            	lockWifi();
                BCLog2.i("starting download of stream", queuedTrack.trackId);
                downloadStream(queuedTrack.playlistType, queuedTrack.playlistId, queuedTrack.trackId);
            } else {
            	// The Wi-Fi lock is released when the queue is found empty while idle, or when a
            	// download fails while offline.
            	unlockWifi();
            }
        }
    }

    private void lockWifi() {
        // The lock is created once and reused. It is acquired only when not already held, so
        // repeated pulls never take it twice.
        if (mWifiLock == null) {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BCAudioCache");
        }
        
        if (!mWifiLock.isHeld()) {
            BCLog2.d("Acquiring WIFI_MODE_FULL wifiLock");
            mWifiLock.acquire();
        }
    }
    
    private void unlockWifi() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            BCLog2.d("Releasing WIFI_MODE_FULL wifiLock");
            mWifiLock.release();
        }            
    }

    private synchronized void enqueue(char playlistType, long playlistID, long trackID) {
    	DownloadQueueTrack dqt = new DownloadQueueTrack(playlistType, playlistID, trackID);
        this.downloadQueue.add(dqt);
    }

    /**
     * Takes and removes the queue head in insertion order, or returns null when the queue is
     * empty.
     */
    private synchronized DownloadQueueTrack dequeue() {
    	DownloadQueueTrack queuedTrack = null;
        Iterator<DownloadQueueTrack> iter = this.downloadQueue.iterator();
        if (iter.hasNext()) {
        	queuedTrack = iter.next();
        }
        if (queuedTrack != null) {
            this.downloadQueue.remove(queuedTrack);
        }
        return queuedTrack;
    }

    private void purge() {
        Set<Long> purged = new HashSet<Long>();
        // Each round re-reads candidates from all sources, since purgeTracks marks them purged and
        // resets the size cache. The loop ends when the total fits, no candidates remain, or none
        // could be deleted.
        long max = maxCacheSize();
        if (DEBUG_PURGING) {
            BCLog2.d("purge check; current cache:", cacheSize(), "; current max:", max);
        }
        while (cacheSize() > max) {
            Set<Long> purgeCandidates = defaultMetadataSource.audioPurgeCandidates();
            for (char key : metadataSources.keySet()) {
                purgeCandidates.addAll(metadataSources.get(key).audioPurgeCandidates());
            }
            if (purgeCandidates.isEmpty()) {
                BCLog2.w(" no candidates found.");
                break;
            } else {
                if (DEBUG_PURGING && BCLog.on()) {
                    BCLog2.i("purging", purgeCandidates.size(), "candidates", Utils.join(purgeCandidates, ","));
                }
                Set<Long> purgedNow = purgeTracks(purgeCandidates);
                if (purgedNow.isEmpty()) {
                    BCLog2.w(" no candidates could be purged.");
                    break;
                }
                purged.addAll(purgedNow);
            }
        }
        if (purged.size() > 0) {
            observable.notifyObservers(new PurgeEvent(purged));
        }
    }

    public Set<Long> purgeTracks(Set<Long> trackIDs) {
       	// A missing file still counts as purged so the sources forget it. Only a failed delete
       	// keeps an ID out of the result and out of the markAudioPurged calls.
       	Set<Long> purgedTrackIDs = new HashSet<Long>(trackIDs);
        for (long i : trackIDs) {
        	File file = cacheFile(i);
        	if (!file.exists()) {
        		BCLog2.w("Purge candidate cache file doesn't exist", file);
        	} else if (!file.delete()) {
                BCLog2.w("Failed to delete cache file", file);
                purgedTrackIDs.remove(i);
            }
        	if (DEBUG_PURGING) {
        		BCLog2.d("purged track", i);
        	}
        }
        defaultMetadataSource.markAudioPurged(purgedTrackIDs);
        for (char key : metadataSources.keySet()) {
            metadataSources.get(key).markAudioPurged(purgedTrackIDs);
        }
        // Forces cacheSize to re-sum, which purge's loop condition depends on to make progress.
        cachedCacheSize = -1;
        return purgedTrackIDs;
    }

	private void checkForLeftoverPoop() {
		BCLog2.i("Checking for leftover poop in audio cache directory", cacheDirectory);
		// Lists every entry in the cache directory and deletes each one; a null listing, as for an
		// unreadable or missing directory, is only logged.
		File[] files = cacheDirectory.listFiles();
		if (files == null) {
			BCLog2.e("Could not list contents of audio cache directory");
		} else if (files.length == 0) {
			BCLog2.i("Nice and clean");
		} else {
			BCLog2.w("Deleting unexpected file(s):");
			for (File f : files) {
				if (BCLog.on()) {
					BCLog.w("  " + f);
				}
				f.delete();
			}
		}
	}

    @Override
    public void update(Observable observable, Object data) {
        ObserverEvent oe = ObserverEvent.event(data);
        if (oe == null) {
            return;
        }
        String type = oe.type();
        if (type.equals("StreamDownloaderService.DownloadProgress")) {
            this.observable.notifyObservers(oe.clone(EVENT_STREAM_PROGRESS)); // this is just a straight forward since we'll show actual progress in the app
        } else if (type.equals("StreamDownloaderService.DownloadFailed") ||
                   type.equals("StreamDownloaderService.DownloadNoStream"))  {
            // Both event types end the attempt. The slot is released only when the event is for
            // the current stream, since pre-downloads report here too. When connected the queue
            // continues; when offline the Wi-Fi lock is dropped and the queue waits.
            boolean failure = type.equals("StreamDownloaderService.DownloadFailed");
            if (this.currentRequestedStream == oe.getLong("trackID")) {
                if (failure) {
                	BCLog2.w("FAILED downloading stream", this.currentRequestedStream);
                } else {
                	BCLog2.i("there is no stream for track", this.currentRequestedStream);
                }
                this.currentRequestedStream = -1;
            }
            this.observable.notifyObservers(failure ? oe.clone(EVENT_STREAM_FAILED) : oe.clone(EVENT_STREAM_UNAVAILABLE));
            boolean isOnline = networkState.isConnected();
            if (isOnline) {
            	startDownloads();
            } else {
            	unlockWifi();
            }
        } else if (type.equals("StreamDownloaderService.DownloadCompleted")) {
        	Long trackID = oe.getLong("trackID");
            if (this.currentRequestedStream == trackID) {
                BCLog2.i("finished downloading current stream", this.currentRequestedStream);
                this.currentRequestedStream = -1;
            } else {
                BCLog2.i("finished pre-downloading stream", trackID);
            }
            // Only a reported rate replaces lastDownloadRate, and that value decides HQ for later
            // downloads.
            Double rateKBPerSec = oe.getDouble("rateKBPerSec");
            if (rateKBPerSec != null) {
                lastDownloadRate = rateKBPerSec;
            }
            long contentLength = oe.getLong("contentLength");
			int isHQ = oe.getInt("isHQ");
            // The completion is recorded in the default source only. The size cache is invalidated
            // before listeners hear EVENT_STREAM_CACHED and the next track is pulled.
            defaultMetadataSource.markAudioCached(trackID, contentLength, isHQ);
            cachedCacheSize = -1;
            this.observable.notifyObservers(oe.clone(EVENT_STREAM_CACHED));
            startDownloads();
        }
    }

    private void fireStreamReadyEvent(final long trackID, final String streamURL) {
        // Carries trackID and url, where url is either a local file path or the downloader's
        // stream URL.
        ObserverEvent ye = new ObserverEvent(AudioCache.EVENT_STREAM_READY, this);
        ye.setLong("trackID", trackID);
        ye.setString("url", streamURL);
        this.observable.notifyObservers(ye);
    }

    public static class ProgressEvent {
        public final long trackID;
        public final long size;
        public final long downloaded;
        private ProgressEvent(long trackID, long size, long downloaded) {
            this.trackID = trackID;
            this.size = size;
            this.downloaded = downloaded;
        }
    }
    
    public static class CacheEvent {
        public final long trackID;
        public final long size;
        public final Throwable error;
        private CacheEvent(long trackID, long size, Throwable error) {
            this.trackID = trackID;
            this.size = size;
            this.error = error;
        }
    }
    
    public static class PurgeEvent {
        /**
         * Sent by clear and purge only when at least one track was removed, holding the IDs
         * actually purged.
         */
        public final Set<Long> trackIDs;
        private PurgeEvent(Set<Long> trackIDs) {
            this.trackIDs = trackIDs;
        }
    }
}
