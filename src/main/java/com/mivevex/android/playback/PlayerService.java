/*
 * Subscribes to both the application event bus and the player's observable, and update routes each
 * event to handlers that rebuild the media session's playback state, publish track metadata with
 * loaded artwork, or show or hide the notification. The session is created once in onCreate and
 * released in onDestroy. buildNotification reads its data from the session controller's metadata,
 * so metadata must be published before any notification can be built. The foreground flag, the
 * last notification title and icon, and the last queue item id are shared between handlers. They
 * let the service skip repeat notifications and republish metadata only when the item under the
 * playback position changes.
 */
package com.mivevex.android.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import appevents.PlaylistChangedEvent;
import playerevents.PlayerDebugEvent;
import playerevents.PlayerStateEvent;
import playerevents.PlayerStoppedEvent;
import playerevents.TrackChangedEvent;
import playerevents.TrackLoadedEvent;
import playerevents.TrackMetadataEvent;
import playerevents.TrackPositionEvent;
import playerevents.TrackStartEvent;
import playerevents.QueueChangedEvent;
import services.ServiceLocator;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.playback.model.MasterTrack;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.PlayerController;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;
import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Foreground playback service that keeps the media session's state and metadata in step with
 * player events, and shows a transport notification while the playlist has tracks.
 */
public class PlayerService extends com.mivevex.android.shared.player.PlayerService implements Observer {

	private static final BCLog log = BCLog.playback;

	private MediaButtonReceiver mediaButtonReceiver;
	private MediaSessionCompat mediaSession;
	/**
	 * Set true by most player events and by showNotification, and cleared by hideNotification.
	 * While it is false, onStartCommand drops the foreground state and the artwork callbacks in
	 * publishMetadata do not show the notification.
	 */
	private boolean foreground;
	/**
	 * Title and play/pause icon resource of the last built notification. buildNotification skips a
	 * build when both repeat and showPlay is false. hideNotification nulls the title, so the next
	 * build after it is never skipped.
	 */
	private CharSequence notificationText;
	private int notificationState;
	/**
	 * Queue item id last seen under the playback position of a MasterTrack; it starts at 0 and is
	 * compared in refreshMetadataIfChanged.
	 */
	private long lastTrackId;

	@Override
	public void onCreate() {
		super.onCreate();
		PlayerApplication.events.addObserver(this);
		getPlayer().getObservable().addObserver(this);
		// Observers are registered on every call, but the session is built only when none exists.
		// It starts inactive and becomes active once a notification is shown or a track without
		// metadata starts.
		if (mediaSession == null) {
			log.debug("PlayerService created.");
			mediaButtonReceiver = new MediaButtonReceiver();
			ComponentName mediaButtonReceiverComponentName = new ComponentName(this, MediaButtonReceiver.class);
			mediaSession = new MediaSessionCompat(this, "bandcamp_fan_app", mediaButtonReceiverComponentName,
				null);
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			// Transport and media button commands from the session go to MediaSessionCallback,
			// which is given the player, the session and this service.
			mediaSession.setCallback(new MediaSessionCallback(getPlayer(), mediaSession, this));
			mediaSession.setActive(false);
		} else {
			log.debug("PlayerService re-created.");
		}
	}

	@Override
	public PlayerController.PlayerBuilder createPlayer(PlayerController.PlayerBuilder playerBuilder) {
		log.debug("onCreatePlayer");
		// Adds the player config from ServiceLocator on top of the base builder's settings.
		return super.createPlayer(playerBuilder)
			.setConfig(ServiceLocator.getPlayerConfig());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.debug("PlayerService destroyed.");
		PlayerApplication.events.deleteObserver(this);
		getPlayer().getObservable().deleteObserver(this);
		// Nulling the session lets a later onCreate on this instance build a fresh one.
		mediaSession.release();
		mediaSession = null;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		log.debug("onStartCommand", intent);
		if (intent == null) {
			return Service.START_NOT_STICKY;
		}
		// Media button intents are handed to the session, which turns their key events into
		// callback calls.
		MediaButtonReceiver.handleIntent(mediaSession, intent);

		// If hideNotification has cleared the flag, any foreground state is dropped again here.
		if (!foreground) {
			log.debug("calling stopForeground from onStartCommand because user dismissed notification.");
			stopForeground(true);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// When the task is removed, the playlist is emptied and the notification removed.
		getPlaylist().clear();
		hideNotification();
	}

	private void showNotification(TrackMetadata metadata, boolean showPlay) {
		Notification notification;
		// A build that runs out of memory is retried once after a garbage collection. A null
		// result, from a second failure or from buildNotification skipping, leaves the current
		// notification as it is.
		try {
			notification = buildNotification(metadata, showPlay);
		} catch (OutOfMemoryError e) {
			log.warn(e, "Out of memory when trying to show notification, clearing image thumb cache and trying again.");
			System.gc();
			try {
				notification = buildNotification(metadata, showPlay);
			} catch (OutOfMemoryError e1) {
				log.error(e1, "Still out of memory after clearing the thumb cache.");
				notification = null;
			}
		}
		// The service goes to the foreground only while the playlist has tracks. An empty
		// playlist leaves the foreground state unchanged.
		if (notification != null && !getPlaylist().getTracks().isEmpty()) {
			log.debug("showing notification");
			foreground = true;
			mediaSession.setActive(true);
			// Id 1 is reused, so each call replaces the previous foreground notification.
			startForeground(1, notification);
		}
	}

	private void hideNotification() {
		log.debug("hiding notification");
		foreground = false;
		notificationText = null;
		// With the title nulled, the repeat check in buildNotification cannot match on the next
		// build.
		notificationState = -1;
		mediaSession.setActive(false);
		stopForeground(true);
	}

	@Override public void update(Observable observable, Object arg) {
		// Each instanceof check is independent, so an event object runs every branch whose type it
		// matches. With a current track, metadata is republished; otherwise the notification is
		// refreshed from the playlist.
		if (arg instanceof PlayerStateEvent) {
			foreground = true;
			PlayerStateEvent e = (PlayerStateEvent)arg;
			if (e.getPlaylist().getCurrentTrack() == null) {
				refreshNotification();
			} else {
				handleTrackStart(e.getPlaylist().getCurrentTrack());
			}
		}
		if (arg instanceof QueueChangedEvent) {
			refreshNotification();
		}
		if (arg instanceof PlayerStoppedEvent) {
			foreground = true;
			// A stop hides the notification only when the playlist is empty or has no current
			// track; otherwise the notification stays up.
			if (getPlaylist().getTracks().isEmpty() || getPlaylist().getCurrentTrack() == null) {
				hideNotification();
			}
		}
		if (arg instanceof TrackChangedEvent) {
			foreground = true;
			handleTrackStart(((TrackChangedEvent)arg).getTrack());
		}
		if (arg instanceof TrackMetadataEvent) {
			foreground = true;
			updatePlaybackState(((TrackMetadataEvent)arg).getTrack());
		}
		if (arg instanceof TrackPositionEvent) {
			foreground = true;
			Track track = ((TrackPositionEvent)arg).getTrack();
			// For example, a track of duration 200 with the player at position 201 is completed
			// here, and its playback state is not published for this tick.
			if (getPlayer().getPosition() > track.getDuration()) {
				// The position is past the track's duration.
				getPlayer().completeTrack(track);
				return;
			}
			updatePlaybackState(track);
			// The item under the position can change within a MasterTrack, so its metadata is
			// rechecked on each position tick.
			if (track instanceof MasterTrack) {
				refreshMetadataIfChanged(track);
			}
		}
		if (arg instanceof TrackLoadedEvent) {
			foreground = true;
			updatePlaybackState(((TrackLoadedEvent) arg).getTrack());
		}
		if (arg instanceof PlaylistChangedEvent) {
			getPlaylist().clear();
		}
		if (arg instanceof PlayerDebugEvent) {
			PlayerDebugEvent e = (PlayerDebugEvent) arg;
			// Both player states are stored as crash report keys, so a later crash report carries
			// the last transition.
			Crashlytics.setInt("Last Player State", e.getLastState());
			Crashlytics.setInt("Current Player State", e.getCurrentState());
		}
	}

	// Maps the player's state to a media session playback state.
	private int getPlaybackState() {
		// Player states not listed stay STATE_PAUSED, and READY maps to PLAYING only while
		// isPlaying is true.
		int playbackState = PlaybackStateCompat.STATE_PAUSED;
		int playerState = getPlayer().getState();
		switch (playerState) {
			case Player.STATE_IDLE:
			case Player.STATE_ENDED:
				playbackState = PlaybackStateCompat.STATE_STOPPED;
				break;
			case Player.STATE_BUFFERING:
				playbackState = PlaybackStateCompat.STATE_BUFFERING;
				break;
			case Player.STATE_READY:
				playbackState = getPlayer().isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
				break;
		}
		return playbackState;
	}

	private void updatePlaybackState(Track track) {
		// Publishes state, position, speed and buffered position. For a track with metadata, the
		// active queue item is the id at the current position.
		PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
		playbackStateBuilder.setState(getPlaybackState(), getPlayer().getPosition(), getPlayer().getPlaybackSpeed());
		playbackStateBuilder.setBufferedPosition(getPlayer().getBufferedPosition());

		boolean hasMetadata = track instanceof TrackMetadata;
		if (hasMetadata) {
			playbackStateBuilder.setActiveQueueItemId(((TrackMetadata) track).getId(getPlayer().getPosition()));
		}

		// Pause is offered while playing or loading and play otherwise, alongside stop, rewind and
		// both skips.
		long additionalPlayerAction = (getPlayer().isPlaying() || getPlayer().isLoading()) ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
		playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP |
			PlaybackStateCompat.ACTION_REWIND |
			PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
			PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
			additionalPlayerAction);

		PlaybackStateCompat playbackState = playbackStateBuilder.build();
		mediaSession.setPlaybackState(playbackState);

		int playerState = getPlaybackState();
		// The notification is refreshed only once the controller holds metadata, since
		// buildNotification reads from it. A STOPPED state passes showPlay true, which bypasses
		// the repeat check and picks the rewind-key play button.
		if (hasMetadata && !getPlaylist().getTracks().isEmpty() && mediaSession.getController() != null
			&& mediaSession.getController().getMetadata() != null) {
			showNotification((TrackMetadata)track, playerState == PlaybackStateCompat.STATE_STOPPED);
		}
	}

	private void handleTrackStart(Track track) {
		foreground = true;

		// Metadata publishing shows the notification once the artwork load settles; a track
		// without metadata only activates the session.
		if (track instanceof TrackMetadata) {
			publishMetadata(track);
		} else {
			mediaSession.setActive(true);
		}
	}

	private void refreshMetadataIfChanged(Track track) {
		if (!(track instanceof TrackMetadata)) {
			return;
		}
		long id = ((TrackMetadata) track).getId(getPlayer().getPosition());
		// For example, with lastTrackId 7 and the position now inside item 8, lastTrackId becomes
		// 8 and metadata is republished; later ticks inside item 8 change nothing.
		if (id != lastTrackId) {
			lastTrackId = id;
			publishMetadata(track);
		}
	}

	private void publishMetadata(final Track track) {
		if (!(track instanceof TrackMetadata)) {
			return;
		}
		final TrackMetadata metadata = ((TrackMetadata) track);
		// The position is read once, so every field describes the same item even if playback moves
		// on while the artwork loads.
		final int position = getPlayer().getPosition();
		final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.getDuration());
		// Empty album, artist and title are left out. Duration, media id, track number, track
		// count and art URI are always set.
		if (!TextUtils.isEmpty(metadata.getAlbumName(position))) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getAlbumName(position));
		}
		if(!TextUtils.isEmpty(metadata.getTrackArtistName(position))) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getTrackArtistName(position));
		}
		if (!TextUtils.isEmpty(metadata.getTitle(position))) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getTitle(position));
		}
		builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(metadata.getId(position)));
		builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getPlaylist().getCurrentTrackNumber());
		builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getPlaylist().getTracks().size());
		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, Artwork.getUrlForMediaDescription(metadata.getArtId(position)));
		// Session metadata is set only when the artwork load succeeds or fails, so until then the
		// controller holds the older metadata or none. Both paths then show the notification if
		// the service is in the foreground.
		Artwork.load(metadata.getArtId(position))
			.onSuccess(new Promise.ResultHandler<Bitmap>() {
				@Override
				public void onResult(Bitmap bitmap) {
					builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
					mediaSession.setMetadata(builder.build());
					if (foreground) {
						showNotification(metadata, false);
					}
				}
			})
			.onFailure(new Promise.ErrorHandler() {
				@Override
				public void onError(String message, Throwable error) {
					log.error(error, "Error loading artwork for notification.");
					mediaSession.setMetadata(builder.build());
					if (foreground) {
						showNotification(metadata, false);
					}
				}
			});
	}

	private void refreshNotification() {
		Track playingTrack = getPlaylist().getCurrentTrack();
		// The session is deactivated first; showNotification reactivates it if a notification is
		// actually posted.
		mediaSession.setActive(false);
		if (getPlaylist().getTracks().isEmpty()) {
			hideNotification();
		} else {
			List<Track> tracks = getPlaylist().getTracks();
			if (playingTrack == null && !tracks.isEmpty()) {
				// With no current track, the last track in the playlist is shown instead, with the
				// play button. A track without metadata shows nothing.
				playingTrack = tracks.get(tracks.size() - 1);
			}
			if (playingTrack instanceof TrackMetadata) {
				showNotification((TrackMetadata) playingTrack, true);
			}
		}
	}

	private int getPlayPauseIcon() {
		PlayerController player = getPlayer();
		// The resource id returned also serves as the notificationState used by the repeat check.
		return (player.isPlaying() || player.isLoading()) ? R.drawable.ic_media_pause : R.drawable.ic_media_play;
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification(TrackMetadata metadata, boolean showPlay) {
		final int playPauseIcon = getPlayPauseIcon();

		metadata.getAlbumName(getPlayer().getPosition());
		MediaControllerCompat controller = mediaSession.getController();
		MediaMetadataCompat mediaMetadata = controller.getMetadata();
		if (mediaMetadata == null) {
			BCLog.playback.error("MediaSession's Controller has no metadata. Quitting updateNotification early.");
			return null;
		}

		MediaDescriptionCompat description;
		try {
			description = mediaMetadata.getDescription();
		} catch (RuntimeException re) {
			if ("Could not read bitmap blob.".equals(re.getMessage())) {
				log.error(re, "Caught the BS exception where we couldn't read the bitmap blob... exiting.");
				return null;
			} else if (re.getMessage() != null && re.getMessage().contains("Parcel android.os.Parcel")) {
				log.error(re, "For some reason we couldn't get the MediaDescriptionCompat from MediaMetadataCompat.");
				return null;
			} else {
				// Any other RuntimeException gets one retry; if it throws again, the exception
				// leaves this method.
				description = mediaMetadata.getDescription();
			}
		}

		// Do not update the notification for a repeat of the same state.
		CharSequence title = description.getTitle();
		if (!showPlay && title != null && title.equals(notificationText) && notificationState == playPauseIcon) {
			return null;
		}

		notificationText = title;
		notificationState = playPauseIcon;

		final NotificationCompat.Builder builder;
		// From Android O the builder needs a channel id, and "miscellaneous" is passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, "miscellaneous");
		} else {
			builder = new NotificationCompat.Builder(this);
		}

		Intent notificationIntent = new Intent(this, RootActivity.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);

		// Tapping the notification opens RootActivity, and for a FindableTrack the extras carry
		// its preferred stack and locator.
		if (metadata instanceof FindableTrack) {
			FindableTrack findableTrack = (FindableTrack)metadata;
			notificationIntent.putExtra("RootActivityStackID", findableTrack.getPreferredStackId());
			notificationIntent.putExtras(findableTrack.getTrackLocatorIntentExtras());
		}

		// FLAG_UPDATE_CURRENT makes each build replace the extras of the existing PendingIntent
		// that has this request code.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 49250 - 17920, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentTitle(title);
		builder.setContentText(description.getSubtitle());
		builder.setSubText(description.getDescription());

		final Bitmap bitmap = description.getIconBitmap();
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				try {
					// Set notification icon to be a copy
					builder.setLargeIcon(bitmap.copy(bitmap.getConfig(), true));
				} catch (OutOfMemoryError e) {
					try {
						// If the full copy runs out of memory, a smaller immutable RGB_565 copy is
						// tried; if that fails too, no large icon is set.
						builder.setLargeIcon(bitmap.copy(Bitmap.Config.RGB_565, false));
					} catch (OutOfMemoryError ee) {
						log.error(e, "Could not set the bitmap on the notification in PlayerService.");
						builder.setLargeIcon((Bitmap) null);
					}
				}
			} else {
				Crashlytics.log(1, "Player Service", "encountered an already-recycled bitmap in the " +
					"updateNotification method of PlayerService.");
			}
		}
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setOngoing(false);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setContentIntent(pendingIntent);
		// Dismissing the notification sends a STOP media key.
		builder.setDeleteIntent(createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_STOP));
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setColor(ContextCompat.getColor(this, R.color.bcDarkBleu));
		builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

		MediaStyle style = new MediaStyle(builder);
		style.setMediaSession(mediaSession.getSessionToken());

		builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_previous, getString(R.string.notification_action_back),
			createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
		// The middle action is pause while playing or loading. Otherwise it is a play button that
		// sends REWIND when showPlay is true and PLAY when it is false.
		if (getPlayer().isPlaying() || getPlayer().isLoading()) {
			builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_pause, getString(R.string.notification_action_pause),
				createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PAUSE)));
		} else if (showPlay) {
			builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play, getString(R.string.notification_action_play),
				createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_REWIND)));
		} else {
			builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play, getString(R.string.notification_action_play),
				createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY)));
		}
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_next, getString(R.string.notification_action_next),
			createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_NEXT)));
		builder.addAction(new NotificationCompat.Action(R.drawable.shared_ic_x, getString(R.string.notification_action_close),
			createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_STOP)));

		// The compact view shows the first three actions added: previous, play/pause and next.
		style.setShowActionsInCompactView(0, 1, 2);

		builder.setWhen(0L);

		builder.setStyle(style);
		return builder.build();
	}

	private static PendingIntent createMediaButtonIntent(Context context, int keycode) {
		// The package is set, so the broadcast goes only to this app. Using the keycode as request
		// code gives each key its own PendingIntent.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(context.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
		return PendingIntent.getBroadcast(context, keycode, intent, 0);
	}

	/**
	 * Null before onCreate and after onDestroy.
	 */
	public MediaSessionCompat getMediaSession() {
		return mediaSession;
	}
}
