/*
 * Runs as a foreground service that mirrors the player's state into the shared media session and a
 * media-style notification. It observes PlayerStateNotifier: each change rebuilds the playback
 * state, track changes also rebuild metadata, and queue changes also rebuild the session queue.
 * Metadata waits for artwork to load, and the notification is then built from the session's own
 * metadata rather than from the track. The playing flag and queue item id remember what the
 * notification last showed, so unchanged updates skip rebuilding it. SharedMediaSession starts,
 * binds and stops the service, and task removal hands the stop back to it.
 */
package com.mivevex.android.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import activity.NotificationChannelConfigs;

import api.Controllers;

import player.queue.TrackQueue;

/**
 * Provides background audio playback capability, allowing the user to switch while audio continues to play.
 * Publishes the playback state through the shared media session and a media-style notification.
 */
public class PlayerService extends Service implements Observer {

	// Log.
	private static final BCLog log = BCLog.PLAYER_LOG;

	public PlayerService() {
	}

	/**
	 * Removes the notification and leaves the foreground state without stopping the service.
	 * SharedMediaSession uses this when MediaBrowserService still needs the service alive.
	 */
	public  void  stopForegroundNotification() {
		stopForeground(STOP_FOREGROUND_REMOVE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients in this process get a LocalBinder, which SharedMediaSession casts to reach this
		// instance directly.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The noisy receiver and the state observer registered here are both undone in onDestroy.
		// Otherwise the receiver would leak and the notifier would keep calling a destroyed
		// service.
		noisyReceiver = new NoisyReceiver();
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		final int RECEIVER_NOT_EXPORTED = 4;
		ContextCompat.registerReceiver(this, noisyReceiver, filter, RECEIVER_NOT_EXPORTED);
		// Observe player state changes.
		PlayerStateNotifier.getInstance().getObservable().addObserver(this);
		log.info( "PlayerService created.");
	}


	@Override
	public void onDestroy()
	{
		unregisterReceiver(noisyReceiver);
		PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
		super.onDestroy();
		log.info(  "PlayerService destroyed.");
		// The session is released after teardown, so the next getOrCreateMediaSession builds a
		// fresh one.
		SharedMediaSession.getInstance().release();
	}


	/**
	 * The last playing-or-buffering flag and queue item id shown in the notification; -1 means
	 * nothing shown yet. endMediaSession resets both so the next update rebuilds the notification.
	 */
	private boolean playing = false;
	private long queueItemId = -1;


	private NoisyReceiver noisyReceiver;

	/**
	 * The {@link android.os.Binder} to return to the service's client.
	 *
	 * @see #onBind(Intent)
	 */
	public class LocalBinder extends Binder {
		/**
		 * Return this instance of {@link PlayerService} so clients can
		 * execute public methods.
		 */
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		log.info( "PlayerService - onStartCommand ", intent);
		// A null intent returns without touching the session. Every path returns START_NOT_STICKY,
		// so the system does not restart the service after killing it.
		if (intent == null){
			return Service.START_NOT_STICKY;
		}
		// Media button broadcasts from createMediaButtonIntent are forwarded here by
		// MediaButtonReceiver and dispatched through the session to MediaSessionCallback.
		MediaButtonReceiver.handleIntent(getMediaSession(), intent);

		// From Android O, a service started with startForegroundService must call startForeground
		// soon after. So an existing notification with id 1 is accepted as is, a placeholder is
		// posted when there is no track, or updatePlayback is asked to build the real
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If our notification isn't showing yet, call startForeground() with a basic
			// notification until a track is available.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			for (StatusBarNotification mNotification : nm.getActiveNotifications()) {
				if (mNotification.getId() == 1) {
					return Service.START_NOT_STICKY;
				}
			}
			final TrackInfo trackInfo = PlayerController.getInstance().getCurrentTrack();
			SharedMediaSession.getInstance().isSessionActive();
			if (trackInfo == null) {
				//noinspection ConstantConditions
				NotificationCompat.Builder b = new NotificationCompat.Builder(this,
						NotificationChannelConfigs.playbackChannelId);
				b.setContentText(getString(R.string.notification_audio_service_initializing));
				b.setSmallIcon(R.drawable.ic_notification);
				b.setCategory(Notification.CATEGORY_TRANSPORT);
				b.setWhen(0);

				Intent appIntent = new Intent(PlayerService.this, RootActivity.class);
				appIntent.setAction(Intent.ACTION_VIEW);
				// The request code, intent and flags match those in buildNotification, so both
				// notifications resolve to the same PendingIntent for opening RootActivity.
				PendingIntent pi = PendingIntent.getActivity(PlayerService.this, 31330, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				b.setContentIntent(pi);
				// Android 14 and later require the media playback service type to be passed
				// explicitly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					startForeground(1, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				}
				else {
					startForeground(1, b.build());
				}
			}
			else {
				updatePlayback(true);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * This receiver listens for the user's intention to disconnect
	 * the output such as by unplugging a wire or disconnecting Bluetooth.
	 */
	private static class NoisyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a playing or buffering player is paused, so a paused player is left alone when
			// headphones are unplugged or Bluetooth drops.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(
					intent.getAction())) {

				final PlayerController player = PlayerController.getInstance();

				if (player.isPlaying() || player.isBuffering()) {
					// TODO we should consider resuming when we reconnect.
					player.pause();
				}
			}
		}
	}



	/**
	 * Pauses playback and ends the media session when the app's task is removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Pausing before ending the session stops audio when the app's task is swiped away.
		// endMediaSession then stops or demotes the service.
		PlayerController.getInstance().pause();
		endMediaSession();
	}


	/**
	 * Stops the current playback session, if any.
	 */
	private void endMediaSession() {
		log.info( "PlayerService - ending media session");
		// The session is deactivated only if it exists and is active, so this never creates a
		// session just to turn it off.
		playing = false;
		queueItemId = -1;
		if (SharedMediaSession.getInstance().isSessionActive()) {
			getMediaSession().setActive(false);
		}
		SharedMediaSession.getInstance().stopPlayerService();
	}

	private MediaSessionCompat getMediaSession() {
		// Creates the shared session on first use, with this service as its context.
		return SharedMediaSession.getInstance().getOrCreateMediaSession(this);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Arguments that are not a NotificationType are ignored. A queue change rebuilds the
		// session queue and, like a track change, the metadata. Every other type refreshes only
		// the playback state and, if needed, the notification.
		if (arg instanceof PlayerStateNotifier.NotificationType) {
			final PlayerStateNotifier.NotificationType messageType = (PlayerStateNotifier.NotificationType)arg;
			if (messageType == PlayerStateNotifier.NotificationType.QUEUE_CHANGED) {
				updateQueue();
				updatePlayback(true);
			} else {
				updatePlayback(messageType == PlayerStateNotifier.NotificationType.TRACK_CHANGED);
			}
		}
	}


	public static PendingIntent createMediaButtonIntent(final Context context, final int keyCode) {
		// The explicit package keeps the broadcast inside this app, where MediaButtonReceiver
		// forwards it to the session.
		final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(context.getPackageName());
		final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, event);

        int flags = PendingIntent.FLAG_IMMUTABLE;
        // The key code doubles as the request code because PendingIntent matching ignores extras.
        // With one shared code, every button would resolve to the same intent and send the same
        // key.
        return PendingIntent.getBroadcast(context, keyCode, intent, flags);
	}

	private void updatePlayback(boolean newTrack) {
		final PlayerController player = PlayerController.getInstance();
		TrackInfo trackInfo = player.getCurrentTrack();
		// Without a current track, the session still advertises play-from-search so voice requests
		// work before anything has played. Metadata and the notification are left unchanged.
		if (trackInfo == null) {
			PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();

			playbackStateBuilder.setBufferedPosition(1);
			playbackStateBuilder.setState(PlaybackStateCompat.STATE_NONE, 1, player.getPlaybackRate());
			long playbackState = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
			playbackStateBuilder.setActions(playbackState);
			getMediaSession().setPlaybackState(playbackStateBuilder.build());
		}
		else {
			// Metadata is rebuilt only for a new track, since that may start an artwork load. The
			// playback state is refreshed on every call.
			if (newTrack) {
				updateMetadata(trackInfo);
			}
			setPlaybackState(trackInfo);

			final boolean wasActive = SharedMediaSession.getInstance().isSessionActive();
			final boolean newPlaying = player.isPlaying() || player.isBuffering();
			final long newQueueItemId = trackInfo.getQueueItemID();
			// Reposting the notification is skipped when the session is already active and neither
			// the playing flag nor the queue item changed, for example on a position-only update
			// while playing.
			if (wasActive && playing == newPlaying && queueItemId == newQueueItemId) {
				// session already active and state hasn't changed
				return;
			}

			playing = newPlaying;
			queueItemId = newQueueItemId;
			showNotification();
		}
	}

	/**
	 * Builds the playback notification from the media session's metadata.
	 *
	 * @return the notification, or null if the session has no usable metadata
	 */
	private Notification buildNotification() {

		final PlayerController player = PlayerController.getInstance();
		final MediaSessionCompat mediaSession = getMediaSession();
		// The notification reads the session's metadata rather than the TrackInfo, so it shows
		// whatever updateMetadata or attachArtwork last set.
		final MediaMetadataCompat mediaMetadata = mediaSession.getController().getMetadata();
		if (mediaMetadata == null) {
			return null;
		}

		final MediaDescriptionCompat description;
		try {
			// getDescription can throw when the metadata's artwork bitmap cannot be read back.
			// Either failure yields no notification instead of a crash.
			description = mediaMetadata.getDescription();
		} catch (RuntimeException e) {
			if (Objects.equals(e.getMessage(), "Could not read bitmap blob.")){
				log.error( "PlayerService - failed to read the MediaSession's metadata bitmap blob.", e);
			} else {
				log.error( "PlayerService - failed to obtain the MediaSession's metadata description.", e);
			}
			return null;
		}

		NotificationCompat.Builder b;
		final Context context = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//noinspection ConstantConditions
			b = new NotificationCompat.Builder(context,
					NotificationChannelConfigs.playbackChannelId);
		} else {
			b = new NotificationCompat.Builder(context);
		}

		Intent appIntent = new Intent(PlayerService.this, RootActivity.class);
		appIntent.setAction(Intent.ACTION_VIEW);

        // Delete intents act as 'X' button and it will propagate through as a media button keyCode = 86

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent appPendingIntent = PendingIntent.getActivity(
				PlayerService.this, 31330, appIntent, flags);

		CharSequence title = description.getTitle();
		b.setContentTitle(title);
		b.setContentText(description.getSubtitle());
		b.setSubText(description.getDescription());

		// The icon is a mutable copy of the session's bitmap, so the notification holds its own
		// pixels. On out-of-memory, a smaller RGB_565 copy without alpha is tried. If that fails
		// too, the notification goes out with no large icon.
		final Bitmap bitmap = description.getIconBitmap();
		if (bitmap != null) {
			if ( ! bitmap.isRecycled()) {
				try {
					b.setLargeIcon(bitmap.copy(bitmap.getConfig(), true));
				} catch (OutOfMemoryError oom) {
					try {
						b.setLargeIcon(bitmap.copy(Bitmap.Config.RGB_565, false));
					} catch (OutOfMemoryError oom2) {
						log.error("PlayerService - failed to apply the bitmap to the notification.", oom);
						b.setLargeIcon((Bitmap) null);
					}
				}
			} else {
				log.error("PlayerService - encountered an already-recycled bitmap while updating the notification");
			}
		}
		b.setVisibility(Notification.VISIBILITY_PUBLIC);
		b.setOngoing(false);
		b.setPriority(NotificationCompat.PRIORITY_HIGH);
		b.setContentIntent(appPendingIntent);
		// Gets the media button pending intent from delete. This will be the X button, media button 86 gets passed through by the intent.
		b.setDeleteIntent(PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_STOP));
		b.setSmallIcon(R.drawable.ic_notification);
		b.setColor(ContextCompat.getColor(this, R.color.bcDarkBleu));
		b.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

		final MediaStyle mediaStyle = new MediaStyle(b);
		mediaStyle.setMediaSession(mediaSession.getSessionToken());

		// add previous button
		b.addAction(new NotificationCompat.Action(R.drawable.ic_media_previous, getString(R.string.notification_action_back), PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
		// add pause/play button
		if(player.isPlaying() || player.isBuffering()){
			// Playing or buffering shows pause. A stopped player gets a play button that sends
			// rewind, which restarts the track from 0 through onRewind. Otherwise play resumes
			// from the current position.
			b.addAction(new NotificationCompat.Action(R.drawable.ic_media_pause, getString(R.string.notification_action_pause), PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PAUSE)));
		}else if(player.isStopped()) {
			b.addAction(new NotificationCompat.Action(R.drawable.ic_media_play, getString(R.string.notification_action_play), PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_REWIND)));
		} else {
			b.addAction(new NotificationCompat.Action(R.drawable.ic_media_play, getString(R.string.notification_action_play), PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY)));
		}
		// add next button
		b.addAction(new NotificationCompat.Action(R.drawable.ic_media_next, getString(R.string.notification_action_next), PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_NEXT)));
		// add stop/close
		b.addAction(new NotificationCompat.Action(R.drawable.shared_ic_x, getString(R.string.notification_action_close), PlayerService.createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_STOP)));

		// The compact view shows actions 0 to 2 in the order added above: previous, play or pause,
		// and next. Close appears only in the expanded view.
		mediaStyle.setShowActionsInCompactView(0, 1, 2);
		b.setWhen(0);
		b.setStyle(mediaStyle);
		return  b.build();

	}

	private void showNotification() {
		Notification notification;
		try {
			notification = buildNotification();
		} catch (OutOfMemoryError oom) {
			log.warn( "PlayerService - out of memory when trying to show notification, clearing image thumb cache and trying again.", oom);
			// One retry follows a garbage collection request. A second failure leaves the
			// notification, the session and the foreground state unchanged.
			System.gc();
			try {
				notification = buildNotification();
			} catch (OutOfMemoryError e) {
				log.error( "PlayerService - still out of memory after clearing the thumb cache.", e);
				notification = null;
			}
		}
		if (notification == null) {
			return;
		}

		// The session becomes active only once a notification exists. Id 1 replaces the
		// placeholder posted by onStartCommand.
		getMediaSession().setActive(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		}
		else {
			startForeground(1, notification);
		}

	}


	private void updateMetadata(final TrackInfo trackInfo) {
		final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

		// TODO - we might also want to signal that this is podcast content via METADATA_KEY_IS_PODCAST
		final long duration = Math.round((trackInfo.isRadio()
				? trackInfo.getChapterMetadata().getShowDuration()
				: trackInfo.getDuration()) * 1000.0f);
		// Radio tracks use the whole show's duration. Seconds are converted to milliseconds and
		// rounded, so 215.3 s becomes 215300.
		builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

		if ( ! TextUtils.isEmpty(trackInfo.getAlbumTitle())) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbumTitle());
		}
		// A custom artist overrides the track artist. Unlike album and title, the fallback artist
		// is written even when empty.
		if ( ! TextUtils.isEmpty(trackInfo.getCustomArtist())) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getCustomArtist());
		} else {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getArtist());
		}
		if ( ! TextUtils.isEmpty(trackInfo.getTitle())) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTitle());
		}

		builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(trackInfo.getTrackID()));

		// With artwork, metadata is set only after the image load finishes on the main thread, so
		// the session keeps whatever metadata it had until then. A failed load still sets the
		// metadata, just without a bitmap. Both listeners share this one builder.
		final Long artID = trackInfo.getArtID();
		if (artID != null) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, Artwork.getUrlForMediaDescription(artID));

			// Load the image and pass it to the session as a bitmap.
			Artwork.load(trackInfo.getArtID())
					.addSuccessListener(new Promise.MainThreadSuccessListener<Bitmap>() {
						@Override
						public void onSuccessOnMainThread(final Bitmap result) {
							attachArtwork(builder, result);
						}
					})
					.addFailureListener(new Promise.MainThreadFailureListener() {
						@Override
						public void onFailureOnMainThread(String message, Throwable error) {
							attachArtwork(builder, null);
						}
					});
		} else {
			// no artwork, just set the metadata
			setSessionMetadata(builder.build());
		}

	}

	private void attachArtwork(final MediaMetadataCompat.Builder builder, final Bitmap artwork) {
		// Only apply the artwork while a media session exists.
		if ( ! SharedMediaSession.getInstance().hasMediaSession()) {
			return;
		}
		builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
		// setSessionMetadata forces a placeholder playing state at position 0. The real state is
		// therefore re-applied from the current track before the notification is rebuilt.
		setSessionMetadata(builder.build());
		final TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
		if (currentTrack != null) {
			setPlaybackState(currentTrack);
		}
		showNotification();
	}

	private void setSessionMetadata(final MediaMetadataCompat metadata) {
		final MediaSessionCompat mediaSession = getMediaSession();
		mediaSession.setMetadata(metadata);
		// A bare playing state at position 0 goes out with the metadata. updatePlayback and
		// attachArtwork overwrite it with the real state right after.
		PlaybackStateCompat state = new PlaybackStateCompat.Builder()
				.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
				.build();
		mediaSession.setPlaybackState(state);
	}


	private void updateQueue() {
		final MediaSessionCompat mediaSession = getMediaSession();
		final List<MediaSessionCompat.QueueItem> items = new ArrayList<>();

		final TrackQueue queue = PlayerController.getInstance().getQueue();
		// With no queue, the session queue is cleared.
		if (queue == null) {
			mediaSession.setQueue(null);
			return;
		}

		// Each entry is keyed by the track's queue item id, which onSkipToQueueItem later
		// receives, and carries a media id built from the track.
		final List<TrackInfo> tracks = queue.copyTracks();
		for (TrackInfo track : tracks) {
			MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
					.setTitle(track.getTitle())
					.setMediaId(MediaBrowserService.MediaIds.createTalreviaId(track))
					.setSubtitle(track.getArtist())
					.build();

			items.add(new MediaSessionCompat.QueueItem(description, track.getQueueItemID()));
		}
		mediaSession.setQueue(items);
	}

	private void setPlaybackState(final TrackInfo trackInfo) {
		final MediaSessionCompat mediaSession = getMediaSession();
		final PlayerController player = PlayerController.getInstance();

		PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();

		// Internal states to be translated to stateBuilder.
		int state;

		// Seeking is reported as playing, and any state not listed becomes STATE_NONE.
		switch (player.getState()) {
			case PLAYING:
				state = PlaybackStateCompat.STATE_PLAYING;
				break;
			case PAUSED:
				state = PlaybackStateCompat.STATE_PAUSED;
				break;
			case BUFFERING:
				state = PlaybackStateCompat.STATE_BUFFERING;
				break;
			case SEEKING:
				state = PlaybackStateCompat.STATE_PLAYING;
				break;
			default:
				state = PlaybackStateCompat.STATE_NONE;
		}

		// Position is given in seconds and multiplied before the cast, so 12.5 s gives 12500 ms.
		playbackStateBuilder.setState(state, (long) (player.getCurrentPosition() * 1000L),
				player.getPlaybackRate());

		// Here the cast applies before the multiplication, so any fraction of a second is dropped
		// before converting to milliseconds.
		playbackStateBuilder.setBufferedPosition((long) player.getBufferedDuration() * 1000L);

		playbackStateBuilder.setActiveQueueItemId(trackInfo.getQueueItemID());

		// Pause is offered while playing or buffering, and play otherwise. Stop, rewind, both
		// skips and search are added on every call.
		long playbackState = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
		playbackState |= ((player.isPlaying() || player.isBuffering()) ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);

		playbackStateBuilder.setActions(playbackState);

		//** Adds the ability for "Wishlist, Remove from Wishlist" custom actions for Android Auto

		// Only signed-in users get the Wishlist/Remove from Wishlist actions.
		final boolean isSignedIn = Controllers.getLoginGate().isSignedIn();

		final String talreviaType = trackInfo.getTalreviaType();
		final long talreviaId = trackInfo.getTalreviaID();
		final long bandId = trackInfo.getBandID();
		// An add action appears for items that are neither in the collection nor wishlisted and
		// whose type is not "q". A remove action appears for wishlisted items. Collection items
		// that are not wishlisted get neither. MediaSessionCallback.onCustomAction reads these
		// extras back.
		if (isSignedIn) {
			if (!Controllers.getCollectionController().isInCollection(talreviaType, talreviaId)
					&& !Controllers.getWishlistController().isInWishlist(talreviaType.charAt(0), talreviaId)
					&& !"q".equals(talreviaType)) {
				final String wishlistActionText = getString(R.string.wishlist);
				final Bundle wishlistExtras = new Bundle();
				wishlistExtras.putString("talrevia_type", talreviaType);
				wishlistExtras.putLong("talrevia_id", talreviaId);
				wishlistExtras.putLong("band_id", bandId);
				wishlistExtras.putBoolean("remove_from_wishlist", false);
				playbackStateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.fromCustomAction(new PlaybackState.CustomAction.Builder(
						"bandcamp_wishlist", wishlistActionText, R.drawable.auto_wishlist_heart_off).setExtras(wishlistExtras).build()));
			} else if (Controllers.getWishlistController().isInWishlist(talreviaType.charAt(0), talreviaId)) {
				final String wishlistActionText = "Remove from wishlist";
				final Bundle wishlistExtras = new Bundle();
				wishlistExtras.putString("talrevia_type", talreviaType);
				wishlistExtras.putLong("talrevia_id", talreviaId);
				wishlistExtras.putLong("band_id", bandId);
				wishlistExtras.putBoolean("remove_from_wishlist", true);
				playbackStateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.fromCustomAction(new PlaybackState.CustomAction.Builder(
						"bandcamp_wishlist", wishlistActionText, R.drawable.auto_wishlist_heart_on).setExtras(wishlistExtras).build()));
			}
		}

		mediaSession.setPlaybackState(playbackStateBuilder.build());
	}
}
