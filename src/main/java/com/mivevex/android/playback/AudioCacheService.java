/*
 * Extends the shared audio cache service so that it takes its cache directory from
 * AudioCacheDirectories and measures file sizes through the storage service from ServiceLocator.
 * From onCreate to onDestroy it observes the application event bus. On a PlaylistChangedEvent it
 * clears the cache and runs AudioCacheCleaner with the current login state, both on an AsyncTask
 * background thread.
 */
package com.mivevex.android.playback;

import android.os.AsyncTask;

import appevents.PlaylistChangedEvent;
import cache.AudioCacheCleaner;
import services.ServiceLocator;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.shared.audiocache.AudioCacheDirectories;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class AudioCacheService extends com.mivevex.android.shared.audiocache.AudioCacheService implements Observer {

	@Override
	public void onCreate() {
		super.onCreate();
		PlayerApplication.events.addObserver(this);
	}

	@Override
	public void onDestroy() {
		PlayerApplication.events.deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public File getAudioCacheDir() {
		return AudioCacheDirectories.getDirectory(this);
	}

	@Override
	protected long measureFileSize(File file) {
		return ServiceLocator.getStorage().sizeOf(file, ServiceLocator.getStorage().getDefaultOptions());
	}

	@Override public void update(Observable observable, Object arg) {
		if (arg instanceof PlaylistChangedEvent) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					getCache().clear();
					AudioCacheCleaner.clean(ServiceLocator.getAccountManager().isLoggedIn());
				}
			});
		}
	}
}
