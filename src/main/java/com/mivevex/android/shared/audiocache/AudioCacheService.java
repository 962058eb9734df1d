package com.mivevex.android.shared.audiocache;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.util.WeakObservable;

import java.io.File;
import java.util.Observable;

public abstract class AudioCacheService extends Service {
    public static class Binder extends android.os.Binder {
        private final AudioCacheService mService;

        public Binder(AudioCacheService service) {
            mService = service;
        }

        public AudioCacheService getAudioCacheService() {
            return mService;
        }
    }

    private IBinder mBinder = new Binder(this);
    private WeakObservable mObservable;
    private AudioCacheServer mServer;
    private AudioCache mCache;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the server, because the server is handed this observable as its event
        // target.
        mObservable = new WeakObservable("player-service");

        // create cache
        Handler handler = new Handler(Looper.getMainLooper());
        DiskLruAudioCache.Builder cacheBuilder = new DiskLruAudioCache.Builder(this);
        // The directory is settled before the size is asked for, so getInitializationMaxCacheSize
        // sees the directory that will actually be used.
        File cacheDir = getAudioCacheDir();
        if (cacheDir != null) {
            cacheBuilder.setCacheDirectory(cacheDir);
        }
        cacheBuilder.setMaxCacheSize(getInitializationMaxCacheSize(cacheBuilder.getCacheDirectory()));
        mCache = cacheBuilder.build();

        // create server builder
        int[] ports = AudioCacheServer.ports;
        int portIndex = 0;
        // One builder serves every attempt; only the port changes between builds.
        AudioCacheServer.Builder serverBuilder = new AudioCacheServer.Builder(this)
                .setAudioCache(mCache)
                .setHandler(handler)
                .setObservable(mObservable)
                .setPort(ports[portIndex]);

        boolean running = false;
        // Tries each port of DEFAULT_PORTS in order, building a fresh server each time. If the
        // last port also fails to start, the exception is rethrown unchecked and onCreate fails.
        while (!running) {
            // build new server
            mServer = serverBuilder.build();

            // attempt to start with current port
            try {
                mServer.start();
                running = true;
            } catch (Exception e) {
                // error starting, try again with the next port
                if (portIndex < ports.length - 1) {
                    serverBuilder.setPort(ports[++portIndex]);
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Override this to specify cache directory, or return null to use {@link DiskLruAudioCache.Builder}'s default location
     *
     * @return The cache directory, or null to use the default.
     */
    @Nullable
    public File getAudioCacheDir() {
        return null;
    }

    /**
     * Override this to pre-initialize your cache size.
     *
     * @return The cache size in bytes.
     */
    protected long getInitializationMaxCacheSize(@NonNull File cacheDir) {
        // Default is the builder's own estimate for the default directory: a quarter of that
        // filesystem, or 50 MB if it can't be read. cacheDir is not consulted here.
        return new DiskLruAudioCache.Builder(this).getMaxCacheSize();
    }

    @Override
    public void onDestroy() {
        // Stops the local server, closing its socket so the port is free again.
        mServer.stop();
        // Drops every observer registered on the event target.
        mObservable.deleteObservers();
        super.onDestroy();
    }

    public AudioCacheServer getServer() {
        return mServer;
    }

    public AudioCache getCache() {
        return mCache;
    }

    public Observable getObservable() {
        return mObservable;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Hands out this service instance directly, so only clients in the same process can use
        // it.
        return mBinder;
    }


}
