package com.mivevex.android.shared.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.mivevex.android.shared.player.events.CurrentTrackDequeuedEvent;
import com.mivevex.android.shared.player.events.PlayerStateChangedEvent;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;
import com.mivevex.android.shared.player.events.QueueEvent;
import com.mivevex.android.shared.player.events.TrackBufferingEvent;
import com.mivevex.android.shared.player.events.TrackFinishedEvent;
import com.mivevex.android.shared.player.events.TrackPausedEvent;
import com.mivevex.android.shared.player.events.TrackPlayingEvent;
import com.mivevex.android.shared.player.events.TrackStartedEvent;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.PlayerControl;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays the tracks of a {@link Queue} through an ExoPlayer, and reports playback events to an
 * Observable event target.
 */
public class Player implements Observer {
	/**
	 * Like {@link com.google.android.exoplayer.ExoPlayer#STATE_IDLE}.
	 */
	public static final int STATE_IDLE = ExoPlayer.STATE_IDLE;

	/**
	 * Like {@link com.google.android.exoplayer.ExoPlayer#STATE_ENDED}.
	 */
	public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

	/**
	 * Like {@link com.google.android.exoplayer.ExoPlayer#STATE_READY}.
	 */
	public static final int STATE_READY = ExoPlayer.STATE_READY;

	/**
	 * Like {@link com.google.android.exoplayer.ExoPlayer#STATE_BUFFERING}. This is the condition
	 * referred to when we say a track is being "buffered" in UI.
	 */
	public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;

	/**
	 * Like {@link com.google.android.exoplayer.ExoPlayer#STATE_PREPARING}.
	 */
	public static final int STATE_PREPARING = 2;

	private int mState;

	public static final String DEFAULT_USER_AGENT = "Bandcamp Android Player/1.0 (1)";

	/**
	 * Millis between playing or buffering event polls.
	 */
	public static final long DEFAULT_PLAYBACK_EVENT_POLL_INTERVAL = 500;

	/**
	 * Millis of audio buffered before playback of a new track starts.
	 */
	private static final int DEFAULT_MIN_BUFFER_MS = 2500;

	/**
	 * Millis of audio buffered before playback resumes after a rebuffer.
	 */
	private static final int DEFAULT_MIN_REBUFFER_MS = 5000;

	/**
	 * Segment size is in bytes; count times size bounds the source buffer.
	 */
	public static final int DEFAULT_BUFFER_SEGMENT_COUNT = 256;
	public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

	private static final BCLog log = BCLog.playerLog;

	private final Queue mQueue;
	private final Context mContext;
	private final Handler mEventHandler;
	private final Observable mEventTarget;
	private final PlayerControl mController;
	private final EventListener mEventListener;
	private final int mMinBufferMs;
	private final int mMinRebufferMs;
	private final int mBufferSegmentCount;
	private final int mBufferSegmentSize;
	private final long mPlaybackPollInterval;
	private final PlaybackWatcher mPlaybackWatcher;
	private final AudioManners mManners;
	private final AudioManager mAudioManager;
	private final AudioFocusChangeListener mAudioFocusChangeListener;
	private PowerManager.WakeLock mWakeLock;
	private final String mUserAgent;
	private final StreamUrlRefresher mUrlRefresher;

	private RetryStateMachine mRetryStateMachine;

	private ExoPlayer mPlayer;

	private MediaCodecAudioTrackRenderer mRenderer;

	/**
	 * Applied to each renderer as it is built, starting at normal speed.
	 */
	private float mPlaybackRate = 1.0f;

	// Track that was current when playback last started
	private Track mCurrentTrack;


	private Player(final Builder builder) {
		// The application context is kept, so the player does not hold on to a short-lived
		// context.
		mContext = builder.mContext.getApplicationContext();
		mQueue = builder.mQueue;
		mEventHandler = builder.mEventHandler;
		mEventTarget = builder.mEventTarget;
		mPlaybackPollInterval = builder.mPlaybackPollInterval;
		mMinBufferMs = builder.mMinBufferMs;
		mMinRebufferMs = builder.mMinRebufferMs;
		mBufferSegmentCount = builder.mBufferSegmentCount;
		mBufferSegmentSize = builder.mBufferSegmentSize;
		mUserAgent = builder.mUserAgent;
		mUrlRefresher = builder.mUrlRefresher;

		// The player also hears the queue's events, since the queue posts to this same target.
		// update() ignores anything that is not a QueueEvent.
		mEventTarget.addObserver(this);

		mEventListener = new EventListener(this, mEventHandler, mEventTarget);

		// Single-renderer ExoPlayer; a renderer is prepared for each track in playTrack().
		mPlayer = ExoPlayer.Factory.newInstance(1, mMinBufferMs, mMinRebufferMs);
		mPlayer.addListener(mEventListener);

		mController = new PlayerControl(mPlayer);

		mPlaybackWatcher = new PlaybackWatcher(this, mPlaybackPollInterval, mEventHandler, mEventTarget);

		mManners = builder.mManners;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mAudioFocusChangeListener = new AudioFocusChangeListener(this);

		mRetryStateMachine = new RetryStateMachine();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof QueueEvent) {
			if (data instanceof QueueCurrentTrackChangedEvent) {
				QueueCurrentTrackChangedEvent evt = (QueueCurrentTrackChangedEvent) data;

				// Reset the retry state for this new track.
				mRetryStateMachine.reset();

				// The retry state was reset just above, so the new track starts again at
				// TRY_APPROPRIATE_QUALITY.
				Track t = evt.getQueue().getCurrentTrack();
				if ( evt.shouldPlayWhenReady() && t != null ) {
					playTrack(t, evt.getStartAtTime() );
				}
			}

			if (data instanceof CurrentTrackDequeuedEvent) {
				// Losing the current track gives up audio focus as well as pausing, then reports
				// the pause at the last position.
				stopPlaybackInner(true);
				triggerEvent(new TrackPausedEvent(mCurrentTrack, mController.getCurrentPosition()));
			}
		}
	}

	public Observable getEventTarget() {
		return mEventTarget;
	}

	public void playTrack(final Track currentTrack, int fromMilliseconds) {
		// Stops audible playback of the old track before the player is repointed at the new one.
		if ( mController.isPlaying() ) {
			mController.pause();
		}
		// The seek is set before prepare() so the new renderer starts at fromMilliseconds.
		mPlayer.seekTo(fromMilliseconds);
		final boolean isOnWifi = isOnWifi();
		Uri streamUri;

		// The step is read before it is marked, so each call records one more attempt. After
		// triedRefreshing() the machine reports NOTHING_TO_TRY, so the replay from a URL refresh
		// lands in the default branch and again picks the network-appropriate quality.
		switch (mRetryStateMachine.getNextStep()) {
			case RetryStateMachine.TRY_HIGH_QUALITY:
				streamUri = Uri.parse(currentTrack.getURL(true));
				mRetryStateMachine.triedHighQuality();
				break;
			case RetryStateMachine.TRY_LOW_QUALITY:
				streamUri = Uri.parse(currentTrack.getURL(false));
				mRetryStateMachine.triedLowQuality();
				break;
			case RetryStateMachine.TRY_REFRESHING:
				// See below.

			case RetryStateMachine.TRY_APPROPRIATE_QUALITY:
				// We'll pick the most appropriate connection speed, and try it, when we're told
				// to try an appropriate-for-network quality.
			case RetryStateMachine.NOTHING_TO_TRY:
			default:
				streamUri = Uri.parse(currentTrack.getURL(isOnWifi));
				if (isOnWifi) {
					mRetryStateMachine.triedHighQuality();
				} else {
					mRetryStateMachine.triedLowQuality();
				}
		}

		// The sample source buffers at most count times size bytes. With the defaults that is 256
		// * 65536 = 16,777,216 bytes (16 MiB).
		Allocator allocator = new DefaultAllocator(mBufferSegmentSize);
		DefaultUriDataSource dataSource =
				new DefaultUriDataSource(mContext, null, mUserAgent, true);
		ExtractorSampleSource source = new ExtractorSampleSource(
				streamUri,
				dataSource,
				allocator,
				mBufferSegmentCount * mBufferSegmentSize
		);

		// A new renderer is built for every track, taking the current mPlaybackRate so the chosen
		// speed carries over.
		mRenderer = new VariableSpeedMediaCodecAudioTrackRenderer(
				source,
				MediaCodecSelector.DEFAULT,
				mEventHandler,
				mEventListener,
				mPlaybackRate
		);

		mPlayer.prepare(mRenderer);
		// Audio focus is requested here. If it is refused, the track is prepared but does not
		// start.
		startPlaybackInner(true);
	}

	private void tryCurrentTrackAgain() {
		final int nextStep = mRetryStateMachine.getNextStep();
		final Track currentTrack = mQueue.getCurrentTrack();

		if (currentTrack == null) {
			log.d("tryCurrentTrackAgain(): Queue has no current track, currently, so not refreshing.");
		} else if (nextStep == RetryStateMachine.TRY_REFRESHING) {
			// Refreshing is marked as tried even when offline, so a refresh skipped for lack of a
			// network is never attempted again for this track.
			mRetryStateMachine.triedRefreshing();
			if ( isConnected() ) {
				log.d("Refreshing the URLs:", currentTrack);
				mUrlRefresher.refreshStreamUrls(new StreamUrlRefresher.Callback() {
					@Override
					public void onUrlsRefreshed(Track... tracks) {
						final Track
								current = mQueue.getCurrentTrack();
						// The refresh may answer later, after the queue has moved on. Only replay
						// if the same track is still current, starting from 0.
						if (current != null && current.equals(currentTrack)) {
							playTrack(current, 0);
						}
					}
				}, currentTrack);
			} else {
				log.d("Not connected, so we can't try refreshing the url:", currentTrack);
			}
		} else if (nextStep != RetryStateMachine.NOTHING_TO_TRY) {
			playTrack(currentTrack, 0);
		} else {
			log.d("Nothing left to try for track:", currentTrack);
		}
	}

	/**
	 * Returns a reasonably fast relative time, which is not guaranteed to be accurate; just
	 * like ExoPlayer.
	 */
	public int getCurrentPosition() {
		return mController.getCurrentPosition();
	}

	/**
	 * Returns -1, or duration in integer millis, reasonably quickly.
	 */
	public int getCurrentDuration() {
		return mController.getDuration();
	}

	/**
	 * Returns percentage of track that is buffered, reasonably quickly.
	 */
	public int getBufferedPercentage() {
		return mPlayer.getBufferedPercentage();
	}

	/**
	 * Returns last-known buffered time, in milliseconds, reasonably quickly.
	 */
	public long getBufferedPosition() {
		return mPlayer.getBufferedPosition();
	}

	/**
	 * Returns whether or not the player is currently playing new audio.
	 * <p/>
	 * Like MediaController, this is checked by examining the playWhenReady flag and the current
	 * playback state.
	 */
	public boolean isPlaying() {
		return mController.isPlaying();
	}

	/**
	 * Returns true if we are in buffering mode. If buffering mode, not actively playing.
	 */
	public boolean isBuffering() {
		// Preparing counts as buffering, so the watcher sends buffering events while a new track
		// is being prepared.
		return mState == STATE_BUFFERING || mState == STATE_PREPARING;
	}

	public void resume() {
		// Focus is requested here, so startPlaybackInner(false) does not request it a second time.
		if ( mController.isPlaying() == false ) {
			if ( requestAudioFocus() == true ) {
				startPlaybackInner(false);
			}
		}
	}

	public void pause() {
		if ( mController.canPause() == true ) {
			stopPlaybackInner(false);
			triggerEvent(new TrackPausedEvent(mCurrentTrack, mController.getCurrentPosition()));
		}
	}

	private void startPlaybackInner(boolean requestAudioFocus) {
		if ( requestAudioFocus == false || requestAudioFocus() == true ) {
			mController.start();
			mPlaybackWatcher.start();
		}
	}


	/**
	 * A true flag also gives up audio focus. pause() passes false, so focus is kept across a user
	 * pause.
	 */
	private void stopPlaybackInner(boolean dontRequestAudioFocus) {
		if ( dontRequestAudioFocus == true ) {
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}

		mController.pause();
		mPlaybackWatcher.stop();
	}

	public void seekTo(int millis) {
		// Seek, then (re)start playback at the new location.
		int currentMillis =  getCurrentPosition();

		// Seeking to the current position does nothing. Any other seek calls start(), so seeking
		// while paused also resumes playback.
		if ( currentMillis > millis && mController.canSeekBackward() == true ) {
			mController.pause();
			mPlayer.seekTo(millis);
			mController.start();
		} else if ( currentMillis < millis && mController.canSeekForward() == true ) {
			mController.pause();
			mPlayer.seekTo(millis);
			mController.start();
		}
	}

	public void setPlaybackRate(PlaybackRate rate) {
		setPlaybackRate(rate.getRate());
	}

	public void setPlaybackRate(float rate) {
		// The rate is stored only once a variable-speed renderer exists, so a call before the
		// first track is prepared has no effect.
		if (mRenderer != null && mRenderer instanceof VariableSpeedMediaCodecAudioTrackRenderer) {
			if (mPlaybackRate != rate) {
				mPlaybackRate = rate;
				((VariableSpeedMediaCodecAudioTrackRenderer) mRenderer).setSpeed(rate);
			}
		}
	}

	public float getPlaybackRate() {
		return mPlaybackRate;
	}

	public void setVolume(double volume) {
		if ( mRenderer != null ) {
			// Volume goes only to the current renderer. The renderer that playTrack() builds for
			// the next track does not get this value.
			mPlayer.sendMessage(mRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, (float) volume);
		}
	}

	private boolean requestAudioFocus() {
		return mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

	}

	/**
	 * Releases the underlying player, its listener and the wake lock. The player must not be used
	 * afterwards.
	 */
	public void release() {
		releasePlayer();
	}

	private void releasePlayer() {
		stopPlaybackInner(true);
		mPlayer.removeListener(mEventListener);
		mPlayer.release();
		mEventTarget.deleteObserver(this);
		releaseWakeLock();
	}

	/**
	 * Returns true if we're currently connected over WiFi.
	 */
	public boolean shouldUseHQ() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo active = manager.getActiveNetworkInfo();
		boolean isConnected = ((active != null) && active.isConnectedOrConnecting());
		boolean isWiFi = (active != null) && (active.getType() == ConnectivityManager.TYPE_WIFI);


		boolean shouldUseHQ = true;

		if (isConnected == false) {
			shouldUseHQ = false;
		}
		if (isWiFi == false) {
			shouldUseHQ = false;
		}

		return shouldUseHQ;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = manager.getActiveNetworkInfo();
		return ((active != null) && active.isConnectedOrConnecting());
	}

	/**
	 * True only when the active network's type is WiFi; false when there is no active network.
	 */
	public boolean isOnWifi() {
		boolean isOnWifi = true;
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = manager.getActiveNetworkInfo();

		boolean isConnected = ((active != null) && active.isConnectedOrConnecting());
		boolean isWiFi = (active != null) && (active.getType() == ConnectivityManager.TYPE_WIFI);

		if (isWiFi == false) {
			isOnWifi = false;
		}

		return isOnWifi;
	}

	public Queue getQueue() {
		return mQueue;
	}

	public int getState() {
		return mState;
	}

	private void setState(final int state) {
		// The wake lock is held only while playWhenReady is set and the state is neither idle nor
		// ended.
		if ((state == STATE_IDLE || state == STATE_ENDED) || !mPlayer.getPlayWhenReady()) {
			releaseWakeLock();
		} else {
			acquireWakeLock();
		}

		int previousState = mState;
		mState = state;

		Track lastRunningTrack = mCurrentTrack;
		Track currentTrack = mQueue.getCurrentTrack();

		boolean startedNewTrack = false;
		boolean justFinishedLastTrack = false;

		// A track counts as started when the player enters buffering or ready from any other state
		// with playWhenReady set. mCurrentTrack is updated only then.
		if ((state == STATE_BUFFERING || state == STATE_READY) &&
				(previousState != STATE_BUFFERING && previousState != STATE_READY)) {
			if (mPlayer.getPlayWhenReady()) {
				startedNewTrack = true;
				mCurrentTrack = currentTrack;
			}
		}

		// Reaching ENDED advances the queue once; repeated ENDED reports do not advance it again.
		if (state == STATE_ENDED && (previousState != STATE_ENDED)) {
			justFinishedLastTrack = true;
			mQueue.nextTrack();
		}

		// Observers always get the state change first, then TrackStarted, then TrackFinished.
		triggerEvent(new PlayerStateChangedEvent(previousState, state));
		if (startedNewTrack && currentTrack != null) {
			triggerEvent(new TrackStartedEvent(currentTrack, lastRunningTrack));
		}

		if (justFinishedLastTrack && lastRunningTrack != null) {
			triggerEvent(new TrackFinishedEvent(lastRunningTrack));
		}

		// Starting, and restarting, the watcher when the state changes
		mPlaybackWatcher.start();
	}

	/**
	 * If the given track is the one that last started playing, moves the queue on to the next
	 * track (or pauses, if there is none) and reports the given track as finished.
	 */
	public void playbackFinishedLate(Track playedNotAnymore) {
		// Comparing against mCurrentTrack keeps a late or repeated report for an older track from
		// skipping a track or sending a second finished event.
		if (playedNotAnymore != null && playedNotAnymore.equals(mCurrentTrack)) {
			Track nextTrack = mQueue.peekNextTrack();
			if ( nextTrack == null ) {
				pause();
			} else {
				mQueue.nextTrack();
			}
			triggerEvent(new TrackFinishedEvent(playedNotAnymore));
		}
	}

	/**
	 * With a handler, observers run on that handler's thread; the Builder default is the main
	 * looper. Without a handler, they run synchronously on the caller's thread.
	 */
	private void triggerEvent(final Object event) {
		if (mEventHandler != null) {
			mEventHandler.post(new Runnable() {
				@Override
				public void run() {
					mEventTarget.notifyObservers(event);
				}
			});
		} else {
			mEventTarget.notifyObservers(event);
		}
	}

	private void acquireWakeLock() {
		// The wake lock is created lazily, and releaseWakeLock() creates it too. isHeld() keeps
		// acquire and release from being called twice.
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerWakeLock");
			}
		}

		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerWakeLock");
			}
		}

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	public AudioManners getManners() {
		return mManners;
	}


	/**
	 * Builder for the player. See each setter for the meaning of each field.
	 */
	public static class Builder {
		private Context mContext;
		private Queue mQueue;
		private Handler mEventHandler;
		private Observable mEventTarget;
		private long mPlaybackPollInterval;
		private int mMinBufferMs;
		private int mMinRebufferMs;
		private int mBufferSegmentCount;
		private int mBufferSegmentSize;
		private String mUserAgent;
		private AudioManners mManners;
		private StreamUrlRefresher mUrlRefresher;

		public Builder(@NonNull Context context) {
			mContext = context;
			mQueue = new Queue(-1);
			mMinBufferMs = DEFAULT_MIN_BUFFER_MS;
			mMinRebufferMs = DEFAULT_MIN_REBUFFER_MS;
			mBufferSegmentCount = DEFAULT_BUFFER_SEGMENT_COUNT;
			mBufferSegmentSize = DEFAULT_BUFFER_SEGMENT_SIZE;
			mUserAgent = DEFAULT_USER_AGENT;
			mPlaybackPollInterval = DEFAULT_PLAYBACK_EVENT_POLL_INTERVAL;
			mEventHandler = new Handler(Looper.getMainLooper());
			mManners = new BaseAudioManners();

			// Default refresher hands back the same tracks; call setStreamUrlRefresher() to really refresh.
			mUrlRefresher = new StreamUrlRefresher() {
				@Override
				public void refreshStreamUrls(Callback callback, Track... tracks) {
					callback.onUrlsRefreshed(tracks);
				}
			};

			// Setting the target here also attaches it to the default queue.
			setEventTarget(new WeakObservable("default-player"));
		}

		/**
		 * Uses the given Queue, attaching it to the builder's event target and event handler.
		 */
		public Builder setQueue(@NonNull Queue q) {
			// A queue set after the target or handler is attached to them here. Target or handler
			// setters called later also update whichever queue is set at that time.
			mQueue = q;
			if (mEventTarget != null) {
				mQueue.setEventTarget(mEventTarget);
			}
			if (mEventHandler != null) {
				mQueue.setEventHandler(mEventHandler);
			}
			return this;
		}

		/**
		 * Use the handler to send all notifications, by posting to it.
		 */
		public Builder setEventHandler(@NonNull Handler h) {
			mEventHandler = h;
			mQueue.setEventHandler(h);
			return this;
		}

		/**
		 * Update the given observable when <b>meaningful</b> player events are produced.
		 */
		public Builder setEventTarget(@NonNull Observable o) {
			mEventTarget = o;
			mQueue.setEventTarget(o);
			return this;
		}

		/**
		 * Change how often the player polls itself to send fresh events into the event-target.
		 */
		public Builder setPlaybackEventPollMillis(long millis) {
			mPlaybackPollInterval = millis;
			return this;
		}

		/**
		 * Millis of audio to buffer before playback starts.
		 */
		public Builder setMinBufferMillis(int millis) {
			mMinBufferMs = millis;
			return this;
		}

		/**
		 * Millis of audio to buffer before playback resumes after a rebuffer.
		 */
		public Builder setMinRebufferMillis(int millis) {
			mMinRebufferMs = millis;
			return this;
		}

		/**
		 * Number of buffer segments; together with the segment size this bounds the buffer.
		 */
		public Builder setBufferSegmentCount(int count) {
			mBufferSegmentCount = count;
			return this;
		}

		/**
		 * Size of each buffer segment, in bytes.
		 */
		public Builder setBufferSegmentSize(int sizeBytes) {
			mBufferSegmentSize = sizeBytes;
			return this;
		}

		/**
		 * Ex: "My Android Application/2.0 (200)".
		 */
		public Builder setUserAgent(String userAgent) {
			mUserAgent = userAgent;
			return this;
		}

		/**
		 * The class that will determine what to do in reaction to audio focus being gained or lost.
		 */
		public Builder setManners(AudioManners manners) {
			mManners = manners;
			return this;
		}

		/**
		 * Implementation of a class that knows how to refresh stream URLs, used when playback of
		 * the current track keeps failing.
		 */
		public Builder setStreamUrlRefresher(StreamUrlRefresher refresher) {
			mUrlRefresher = refresher;
			return this;
		}

		/**
		 * Return a player built according to the details already set on the builder.
		 */
		public Player build() {
			return new Player(this);
		}
	}

	private static class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
		private final WeakReference<Player> mPlayer;

		public AudioFocusChangeListener(Player p) {
			mPlayer = new WeakReference<Player>(p);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			Player p = mPlayer.get();
			if (p != null) {

				// Each loss kind maps to the manners flags: permanent loss, transient loss, and
				// transient loss where ducking is allowed.
				if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					log.d("audiofocus gain");
					p.getManners().onFocusGained(p);
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					log.d("audiofocus loss");
					p.getManners().onFocusLost(p, true, false);
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					log.d("audiofocus loss (transient)");
					p.getManners().onFocusLost(p, false, false);
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					log.d("audiofocus loss (transient) (can duck)");
					p.getManners().onFocusLost(p, false, true);
				}
			}
		}
	}

	/**
	 * Receive notifications from the underlying AudioTrack/MediaCodec/decoder/etc, and use them to
	 * react to playback state and track progress state.
	 */
	private static class EventListener implements MediaCodecAudioTrackRenderer.EventListener, ExoPlayer.Listener {

		/**
		 * Weak references keep these listeners from holding the player alive; events arriving
		 * after it is collected are dropped.
		 */
		private final WeakReference<Player> mPlayer;
		private final Handler mHandler;
		private final Observable mDownstreamTarget;

		EventListener(Player player, Handler handler, Observable downstreamEventTarget) {
			mPlayer = new WeakReference<Player>(player);
			mHandler = handler;
			mDownstreamTarget = downstreamEventTarget;
		}

		@Override
		public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
			log.e(e);
		}

		@Override
		public void onAudioTrackWriteError(AudioTrack.WriteException e) {
			log.e(e);
		}

		@Override
		public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
			log.d(
					"bufferSize:",
					bufferSize,
					"bufferSizeMs:",
					bufferSizeMs,
					"elapsedSinceLastFeedMs:",
					elapsedSinceLastFeedMs
			);
		}

		@Override
		public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
			log.e(e);
		}

		@Override
		public void onCryptoError(MediaCodec.CryptoException e) {
			log.e(e.getMessage());
		}

		@Override
		public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
			log.d(decoderName, "elapsed:", elapsedRealtimeMs, ", initialization duration:", initializationDurationMs);
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			final Player p = mPlayer.get();
			if ( p != null ) {
				log.d(
						"playWhenReady:",
						playWhenReady,
						"playbackState:",
						playbackState
				);
				p.setState(playbackState);
			}
		}

		@Override
		public void onPlayWhenReadyCommitted() {
			log.d();
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			// Only HTTP data-source failures start the retry sequence; any other player error is
			// only logged.
			if ( error.getCause() instanceof HttpDataSource.HttpDataSourceException ) {
				Player p = mPlayer.get();
				if ( p != null ) {
					log.w(error.getCause(), "Trying again.");
					p.tryCurrentTrackAgain();
				}
			} else {
				log.e(error);

			}
		}
	}

	private static class PlaybackWatcher implements Runnable {

		private final WeakReference<Player> mPlayer;
		private final Handler mHandler;
		private final Observable mEventTarget;
		private final long mPollInterval;
		private boolean mContinue;

		public PlaybackWatcher(Player player, long pollInterval, Handler handler, Observable eventTarget) {
			mPlayer = new WeakReference<Player>(player);
			mHandler = handler;
			mEventTarget = eventTarget;
			mPollInterval = pollInterval;
		}

		/**
		 * Cancels any pending poll.
		 */
		public void stop() {
			mHandler.removeCallbacks(this);
		}

		/**
		 * Removing pending callbacks first keeps repeated start() calls from scheduling parallel
		 * poll loops. run() emits an event immediately.
		 */
		public void start() {
			stop();
			run();
		}

		/**
		 * Sends a playing or buffering event for the current track, then schedules the next poll.
		 */
		@Override
		public void run() {
			final Player player = mPlayer.get();
			if (player != null) {
				Track t = player.getQueue().getCurrentTrack();

				if (t != null) {
					if (player.isPlaying()) {
						triggerEvent(new TrackPlayingEvent(t, player.getCurrentPosition()));
					} else if (player.isBuffering()){
						triggerEvent(new TrackBufferingEvent(t, player.getCurrentPosition(), player.getBufferedPercentage()));
					}
				}

				// Polling goes on whatever the playback state, until stop() is called or the
				// player has been garbage collected.
				mHandler.postDelayed(this, mPollInterval);
			}
		}

		private void triggerEvent(final Object event) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mEventTarget.notifyObservers(event);
					}
				});
			} else {
				mEventTarget.notifyObservers(event);
			}
		}
	}

	/**
	 * Tracks which recovery steps have been tried for the current track after a stream error:
	 * the network-appropriate quality first, then the other quality, then refreshing the URLs,
	 * after which there is nothing left to try.
	 */
	private static class RetryStateMachine {
		/**
		 * Step codes returned by getNextStep(); NOTHING_TO_TRY is the only negative one.
		 */
		static final int NOTHING_TO_TRY = -1;
		static final int TRY_HIGH_QUALITY = 0;
		static final int TRY_LOW_QUALITY = 1;
		static final int TRY_APPROPRIATE_QUALITY = 2;
		static final int TRY_REFRESHING = 3;

		private boolean mTriedHQ;
		private boolean mTriedRegularQ;
		private boolean mTriedRefreshing;

		RetryStateMachine() {
		}

		public RetryStateMachine(RetryStateMachine toCopy) {
			// Locks the source while its three flags are copied, so the copy sees a consistent
			// set.
			synchronized (toCopy) {
				this.mTriedHQ = toCopy.mTriedHQ;
				this.mTriedRegularQ = toCopy.mTriedRegularQ;
				this.mTriedRefreshing = toCopy.mTriedRefreshing;
			}
		}

		public synchronized void reset() {
			mTriedHQ = false;
			mTriedRegularQ = false;
			mTriedRefreshing = false;
		}

		synchronized void triedHighQuality() {
			mTriedHQ = true;
		}

		synchronized void triedLowQuality() {
			mTriedRegularQ = true;
		}

		synchronized void triedRefreshing() {
			mTriedRefreshing = true;
		}


		/**
		 * Return an int describing the next step that should be attempted to play this same
		 * track again.
		 */
		synchronized int getNextStep() {
			// Steps run in this order: appropriate quality, the other quality, refresh, nothing.
			// For example, on WiFi the first try marks HQ, the next step is TRY_LOW_QUALITY, then
			// TRY_REFRESHING, then NOTHING_TO_TRY.
			if (mTriedRefreshing) {
				return NOTHING_TO_TRY;
			} else if (mTriedHQ && mTriedRegularQ) {
				return TRY_REFRESHING;
			} else if (mTriedHQ) {
				return TRY_LOW_QUALITY;
			} else if (mTriedRegularQ) {
				return TRY_HIGH_QUALITY;
			} else {
				return TRY_APPROPRIATE_QUALITY;
			}
		}

	}
}
