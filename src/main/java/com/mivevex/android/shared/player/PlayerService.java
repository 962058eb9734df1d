/*
 * Android service that owns one Player and exposes it, its queue and an event observable to
 * clients that bind to it. onCreate sets up the observable first, then builds the player through
 * the overridable onCreatePlayer hook, then registers for the audio-becoming-noisy broadcast.
 * onDestroy undoes the registration and drops all observers. Bound clients get a Binder whose
 * getPlayerService returns this service.
 */
package com.mivevex.android.shared.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.util.WeakObservable;

import java.util.Observable;

public abstract class PlayerService extends Service {

	private IBinder mBinder = new Binder(this);

	private Player mPlayer;
	private WeakObservable mObservable;

    private AudioManagerBroadcastReceiver mAudioManagerBroadcastReceiver;

	@Override public void onCreate() {
		super.onCreate();
        mAudioManagerBroadcastReceiver = new AudioManagerBroadcastReceiver();
		mObservable = new WeakObservable("player-service");
		// mObservable must already exist here, because the default onCreatePlayer hands it to the
		// builder as the event target.
		mPlayer = onCreatePlayer(new Player.Builder(this)).build();

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mAudioManagerBroadcastReceiver, intentFilter);
	}

	/**
	 * Subclasses can override this to configure the builder; an override that skips super gets no
	 * event target and no main-looper event handler.
	 */
	public Player.Builder onCreatePlayer(@NonNull Player.Builder builder) {
		return builder
		        .setEventTarget(mObservable)
		        .setEventHandler(new Handler(Looper.getMainLooper()));
	}

	@Override public void onDestroy() {
		unregisterReceiver(mAudioManagerBroadcastReceiver);
		mObservable.deleteObservers();
		super.onDestroy();
	}

	/**
	 * Both this and getQueue depend on onCreate having run; before that mPlayer is null and
	 * getQueue throws NullPointerException.
	 */
	public Player getPlayer() {
		return mPlayer;
	}

	public Queue getQueue() {
		return mPlayer.getQueue();
	}

	public Observable getObservable() {
		return mObservable;
	}

	@Nullable @Override public IBinder onBind(Intent intent) {
		return mBinder;
	}

    private class AudioManagerBroadcastReceiver extends BroadcastReceiver {
        /**
         * Hands the noisy-output broadcast to the player's manners object, which decides how the
         * player reacts.
         */
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                getPlayer().getManners().onBecomingNoisy(getPlayer());
            }
        }
    }

	/**
	 * Holds a reference to the service so that a client receiving it from onBind can reach the
	 * service directly.
	 */
	public static class Binder extends android.os.Binder {

		private final PlayerService mService;

		public Binder(PlayerService service) {
			mService = service;
		}

		public PlayerService getPlayerService() {
			return mService;
		}
	}
}
