/*
 * Holds the app's single media session and its connection to PlayerService. The session is created
 * lazily, inactive, with one shared MediaSessionCallback; PlayerService activates it when it posts
 * its notification. Starting the service both starts it in the foreground and binds to it. The
 * action passed in then runs on the main thread once binding completes, or right away if already
 * bound. A stop requested while connecting is remembered and carried out in onServiceConnected.
 * Stopping keeps the service alive, minus its notification, while MediaBrowserService is running.
 */
package com.mivevex.android.player;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.mivevex.android.TellaTo;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton to manage an application-wide media session.
 *
 */

public class SharedMediaSession implements ServiceConnection, PlayerServiceProvider {

	private static final BCLog log = BCLog.PLAYER_LOG;
	private static final SharedMediaSession instance = new SharedMediaSession();
	/**
	 * One callback instance serves every session this class creates, including sessions made after
	 * a release.
	 */
	private static final MediaSessionCallback callback = new MediaSessionCallback();

	public static SharedMediaSession getInstance() {
		return instance;
	}

	public static boolean isCarMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}


	private PlayerService playerService;

	private Runnable pendingAction;

	private boolean connecting = false;
	private boolean stopRequested = false;
	private boolean connectFailed = false;

	private boolean bound = false;

	private MediaSessionCompat mediaSession;

	public synchronized MediaSessionCompat getOrCreateMediaSession(Context context) {
		if (mediaSession == null) {
			// Media button intents are routed through the MediaButtonReceiver component.
			ComponentName mediaButtonReceiver = new ComponentName(context, MediaButtonReceiver.class);

			mediaSession = new MediaSessionCompat(context, "bandcamp_fan_app", mediaButtonReceiver, null);

			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

			mediaSession.setCallback(callback);

			mediaSession.setActive(false);
		}

		return mediaSession;
	}

	public synchronized boolean hasMediaSession() {
		return mediaSession != null;
	}

	public synchronized boolean isSessionActive() {
		return (mediaSession != null && mediaSession.isActive());
	}

	/**
	 * Disconnects the player from the playerService.
	 *
	 * @param context the context the player service is bound to
	 */
	private synchronized void releaseService(Context context) {

		// Does nothing until a service instance has connected. A stop before onServiceConnected
		// therefore relies on the stopRequested flag instead.
		if (context == null || playerService == null) {
			return;
		}

		if (bound) {
			log.debug( "SharedMediaSession - disconnect the context from the player service");
			context.unbindService(this);
			bound = false;
		}

		log.debug("is MediaBrowserService running?: " + MediaBrowserService.isServiceRunning());

		// The service is stopped and forgotten only when MediaBrowserService is not running.
		// Otherwise it stays alive and only drops its foreground notification.
		if (!MediaBrowserService.isServiceRunning()) {
			log.debug( "SharedMediaSession - stopping the player service");
			playerService.stopSelf();
			playerService = null;
		} else if(MediaBrowserService.isServiceRunning()) { // Keep the service for the MediaBrowserService, only drop the foreground notification.
			playerService.stopForegroundNotification();
		}
	}


	/**
	 * Releases the media session and forgets the player service.
	 */

	public synchronized void release() {
		// Called from PlayerService.onDestroy. Afterwards, getOrCreateMediaSession makes a fresh
		// session and the next start binds again.
		if (mediaSession != null) {
			mediaSession.release();
		}
		mediaSession = null;

		if (bound) {
			Context context = TellaTo.getInstance().getBaseContext();
			if (context != null) {
				context.unbindService(this);
			}
		}
		playerService = null;
		bound = false;
	}

	public synchronized void startPlayerService(final Runnable onServiceConnected) {
		TellaTo app = TellaTo.getInstance();
		Context context = app.getBaseContext();
		if (context == null) {
			return;
		}

		// When already bound, the action is posted to the main looper rather than run inline, so
		// it runs the same way as after a fresh connect.
		if (playerService != null && bound) {
			if (onServiceConnected != null) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(onServiceConnected);
			}

		} else {
			// A newer action replaces any still waiting, and clearing connectFailed gives this
			// attempt a fresh start.
			connecting = true;
			connectFailed = false;
			pendingAction = onServiceConnected;

			try {
				// Start up the service with an explicit intent naming the service class.
				Intent playerService = new Intent(context, PlayerService.class);
				ContextCompat.startForegroundService(context, playerService);
				context.bindService(playerService, this, Context.BIND_AUTO_CREATE);
				// bound is set as soon as bindService returns, before onServiceConnected. A thrown
				// exception marks the attempt failed, so a late connection is released.
				bound = true;

			} catch (Exception e) {
				connectFailed = true;
				connecting = false;
				log.errorException(e, "exception starting up player service");
			}
		}
	}

	public synchronized void stopPlayerService() {

		if (connecting) {
			log.debug( "SharedMediaSession - attempted to stop playback services while starting up, will stop once connected");
			stopRequested = true;
		} else {
			Context context = TellaTo.getInstance().getBaseContext();
			releaseService(context);
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		connecting = false;

		try {
			playerService = ((PlayerService.LocalBinder)binder).getService();
			// A failed start, or a stop requested meanwhile, releases the service at once, and the
			// waiting action is not run.
			if (connectFailed || stopRequested) {
				log.debug( "SharedMediaSession - killing playback services after connection");
				log.debug("Calling killPlayerService from onServiceConnected");
				stopRequested = false;
				connectFailed = false;
				Context context = TellaTo.getInstance().getBaseContext();
				releaseService(context);
			} else {

				// The action is taken and cleared under the lock, then posted to the main thread
				// outside it.
				Runnable pendingAction;
				synchronized(this) {
					pendingAction = this.pendingAction;
					this.pendingAction = null;
				}
				if (pendingAction == null) {
					return;
				}
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(pendingAction);
			}

		} catch (ClassCastException e) {
			log.errorException(e, "failed to connect to service", binder, "was not a PlayerService.Binder");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared; the service reference stays until it is released.
		bound = false;
	}


	private final List<PlayerServiceProvider.Callback> serviceCallbacks = new ArrayList<>();

	/**
	 * Starts and binds the player service if needed; the callback gets it on the main thread. As
	 * startPlayerService keeps only its latest action, that action serves every callback waiting.
	 */
	@Override
	public void getPlayerService(final PlayerServiceProvider.Callback callback) {
		synchronized (this) {
			serviceCallbacks.add(callback);
		}
		startPlayerService(new Runnable() {
			@Override
			public void run() {
				List<PlayerServiceProvider.Callback> waiting;
				synchronized (SharedMediaSession.this) {
					// Callbacks are copied and cleared under the lock but called outside it, each
					// receiving the current service reference.
					waiting = new ArrayList<>(serviceCallbacks);
					serviceCallbacks.clear();
				}
				for (PlayerServiceProvider.Callback each : waiting) {
					each.onReady(playerService);
				}
			}
		});
	}
}
