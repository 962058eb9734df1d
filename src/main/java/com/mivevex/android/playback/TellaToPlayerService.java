/*
 * Keeps playback controllable from outside the app by mirroring PlaybackController state into a
 * MediaSessionCompat and a foreground media notification. The service observes three sources: the
 * application log, the controller's observable and PlaybackEvents. Their events flow through
 * update into onTrackChanged/updateMetadata (session metadata) or updatePlaybackState (state,
 * actions and car-mode wishlist buttons). Both paths end in updateForegroundNotification, which
 * builds the notification and calls startForeground with id 1 only while the queue has a current
 * track. stopForegroundNotification undoes this by deactivating the session and removing the
 * notification. The lastTitle/lastIconRes fields let buildNotification skip rebuilding when
 * nothing visible changed.
 */
package com.mivevex.android.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.MerchAdapter;
import com.mivevex.android.shared.player.BandLinksFormatter;
import com.mivevex.android.shared.player.BasePlayerService;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.PlaybackControllerFactory;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import account.FanStateEvent;
import player.PlaybackEvent;
import player.TrackListEvent;
import events.PlaybackEvents;
import services.AppServices;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Service wraps PlaybackController, updating notifications so that the playback controller can function
 * when the app is in the background.
 */
public class TellaToPlayerService extends BasePlayerService implements Observer {

    /**
     * Controller singleton captured at construction; getQueue reads the same singleton's queue on
     * each call.
     */
    private PlaybackController player;
    /**
     * Set by most playback events and read by the artwork-load callbacks, so metadata that arrives
     * after stopForegroundNotification does not bring the notification back.
     */
    private boolean notificationActive;
    /**
     * Track id of the last BCWeekly track whose metadata was pushed; updateWeeklyMetadata uses it
     * to skip repeats.
     */
    private long lastTrackId;
    /**
     * Title and play/pause icon of the last notification built; when both match and showPlay is
     * false, buildNotification returns null and no notification is posted.
     * stopForegroundNotification resets them to null and -1 so the next build always goes through.
     */
    private CharSequence lastTitle;
    private int lastIconRes;

    public TellaToPlayerService() {
        super();
        this.player = PlaybackController.getInstance();
    }

    public static BandLinksFormatter createPlayer(Context context) {

        // Timeouts are in milliseconds: 30000 connect, 300000 (5 minutes) buffer, 2500 seek and
        // 5000 retry; callbacks run on the main looper.
        return new PlaybackControllerFactory.Builder(context)
                .setConnectTimeout(1000 * 30)
                .setBufferTimeout(1000 * 60 * 5)
                .setSeekTimeout(1000 * 2 + 500)
                .setRetryTimeout(1000 * 5)
                .setHandler(new Handler(Looper.getMainLooper()))
                .setNotifier(new QueueNotifier())
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each addObserver here is paired with a deleteObserver in onDestroy, so the service is
        // not left referenced by these observables after it is destroyed.
        PlayerApplication.applicationLog.addObserver(this);

        player.getObservable().addObserver(this);
        PlaybackEvents.getInstance().getObservable().addObserver(this);

        // A session is only created when the base service does not already hold one, so a
        // re-created service keeps its existing session and callback.
        if (getSession() == null) {
            log.debug("PlayerService created.");

            setMediaButtonReceiver(new MediaButtonReceiver());
            ComponentName mediaButtonComponentName = new ComponentName(this, MediaButtonReceiver.class);
            MediaSessionCompat session = new MediaSessionCompat(this, "bandcamp_fan_app", mediaButtonComponentName, null);
            // The flags ask the session to receive hardware media buttons and transport controls;
            // the session starts inactive and is activated only when a notification is shown or a
            // null track is announced.
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setCallback(new BaseViewHolder(session, this));
            session.setActive(false);

            setSession(session);
        } else {
            log.debug("PlayerService re-created.");
        }
    }

    @Override
    public void onDestroy() {
        PlayerApplication.applicationLog.deleteObserver(this);
        player.getObservable().deleteObserver(this);
        PlaybackEvents.getInstance().getObservable().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log.debug("onStartCommand", intent);

        // A null intent gets no media-button handling and no placeholder notification;
        // START_NOT_STICKY means the system will not restart the service on its own after killing
        // it.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Turns a forwarded ACTION_MEDIA_BUTTON intent into the matching callback on the session.
        MediaButtonReceiver.handleIntent(getSession(), intent);

        // go to the foreground right away unless the playback notification is already showing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean foregroundNotificationPresent = false;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The loop looks for a notification with the same id 1 that startForeground uses
            // everywhere in this class, so it finds the playback notification or an earlier
            // placeholder.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() == 1) {
                    foregroundNotificationPresent = true;
                    break;
                }
            }

            // On API 26 and later the service must enter the foreground promptly after being
            // started, so a minimal "initializing" notification is posted until real track
            // metadata is available.
            if (!foregroundNotificationPresent) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MerchAdapter.PLAYBACK_CHANNEL_ID);
                builder.setContentText(getString(R.string.notification_audio_service_initializing));
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setCategory(Notification.CATEGORY_TRANSPORT);
                builder.setWhen(0L);

                Intent nonMediaButtonClickIntent = new Intent(this, RootActivity.class);
                nonMediaButtonClickIntent.setAction(Intent.ACTION_VIEW);
                // Request code 31330 is shared with the PendingIntent in buildNotification;
                // because FLAG_UPDATE_CURRENT is set, whichever is created later replaces the
                // extras of the other.
                builder.setContentIntent(PendingIntent.getActivity(this, 31330, nonMediaButtonClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                startForeground(1, builder.build());
            }
        }
        return START_NOT_STICKY;
    }

    private Queue getQueue() {
        return PlaybackController.getInstance().getQueue();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // When the user removes the app's task, the queue is emptied and the notification dropped,
        // so no controls remain for a queue that no longer exists.
        getQueue().clear();
        stopForegroundNotification();
    }


    private void updateForegroundNotification(TrackInfo track, boolean showPlay) {

        Notification notification = null;
        // A failure to allocate bitmap copies while building is retried once after requesting a
        // garbage collection; if the retry also fails, nothing is posted.
        try {
            notification = buildNotification(track, showPlay);
        } catch (OutOfMemoryError ex) {
            log.warning(ex, "Out of memory when trying to show notification, clearing image thumb cache and trying again.");
            System.gc();
            try {
                notification = buildNotification(track, showPlay);
            } catch (OutOfMemoryError ex2) {
                log.error(ex2, "Still out of memory after clearing the thumb cache.");
            }
        }

        // Even a built notification is only shown while the queue has tracks and a current track;
        // otherwise startForeground is not called and the session stays as it was.
        if (notification != null && !getQueue().getTracks().isEmpty() && getQueue().getCurrentTrack() != null) {
            notificationActive = true;
            getSession().setActive(true);
            startForeground(1, notification);
        }
    }

    private Notification buildNotification(TrackInfo track, boolean showPlay) {
        // The icon is read before the early returns so it can be compared against lastIconRes for
        // the unchanged-notification check below.
        int playPauseIcon = getPlayPauseIcon();

        MediaSessionCompat session = getSession();
        if (session == null) {
            return null;
        }

        MediaControllerCompat controller = session.getController();

        MediaDescriptionCompat description;
        MediaMetadataCompat metadata = controller.getMetadata();
        // Title, subtitle and artwork all come from the controller's metadata, so no notification
        // can be built before setSessionMetadata has run.
        if (metadata == null) {
            BCLog.media.info("metadata: MediaSession's Controller has no metadata. Quitting updateNotification early.");
            // we need this to build the notification.
            return null;
        }

        // getDescription can throw while unparcelling the metadata's bitmap; two known messages
        // give up at once, and any other RuntimeException gets one retry.
        try {
            description = metadata.getDescription();
        } catch (RuntimeException rex) {
            // a null returned here means that the notification update is skipped.
            String message = rex.getMessage();
            if ("Could not read bitmap blob.".equals(message)) {
                log.error(rex, "Caught the BS exception where we couldn't read the bitmap blob... exiting.");
                return null;
            } else if (message != null && message.contains("Parcel android.os.Parcel")) {
                log.error(rex, "For some reason we couldn't get the MediaDescriptionCompat from MediaMetadataCompat.");
                return null;
            } else {
                try {
                    description = metadata.getDescription();
                } catch (RuntimeException rex2) {
                    log.error(rex2, "Could not get the MediaDescriptionCompat from MediaMetadataCompat on retry.");
                    return null;
                }
            }
        }

        CharSequence title = description.getTitle();
        // Example: if a playback-state update arrives with the same title and the icon is still
        // ic_media_pause, null is returned and the posted notification is left as it is. showPlay
        // true always forces a rebuild.
        if (!showPlay && title != null && title.equals(lastTitle) && lastIconRes == playPauseIcon) {
            return null;
        }

        lastTitle = title;
        lastIconRes = playPauseIcon;

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, MerchAdapter.PLAYBACK_CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(this);
        }

        Intent targetActivityIntent = new Intent(this, RootActivity.class);
        targetActivityIntent.setAction(Intent.ACTION_VIEW);
        // For tracks that can be located, the tap intent carries the stack id and locator extras
        // so RootActivity can open that track's page.
        if (track instanceof FindableTrack) {
            FindableTrack fTrack = (FindableTrack)track;
            targetActivityIntent.putExtra("RootActivityStackID", fTrack.getPreferredStackId());
            targetActivityIntent.putExtras(fTrack.getTrackLocatorIntentExtras());
        }
        PendingIntent intent = PendingIntent.getActivity(this, 31330, targetActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(title);
        builder.setContentText(description.getSubtitle());
        builder.setSubText(description.getDescription());
        final Bitmap largeImage = description.getIconBitmap();

        // A null bitmap leaves the large icon unset, and a recycled one is only logged; in both
        // cases the notification is still built.
        if (largeImage != null) {

            if (!largeImage.isRecycled()) {
                // hand the notification its own copy of the bitmap, falling back to a smaller format when memory is short
                try {
                    // The first copy keeps the original config; the fallback uses RGB_565 at 2
                    // bytes per pixel. For example, a 512x512 ARGB_8888 image needs 1 MB, while
                    // the fallback copy needs 512 KB.
                    Bitmap copy = largeImage.copy(largeImage.getConfig(), true);
                    builder.setLargeIcon(copy);
                } catch (OutOfMemoryError ex) {
                    try {
                        Bitmap copy = largeImage.copy(Bitmap.Config.RGB_565, false);
                        builder.setLargeIcon(copy);
                    } catch (OutOfMemoryError ex2) {
                        log.error(ex, "Could not set the bitmap on the notification in PlayerService.");
                        builder.setLargeIcon((Bitmap)null);
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().log("Player Service encountered an already-recycled bitmap in the updateNotification method of PlayerService.");
            }
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The notification is not ongoing, so the user can swipe it away; the delete intent then
        // sends a STOP media key.
        builder.setOngoing(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(intent);
        builder.setDeleteIntent(createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_STOP));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.bcDarkBleu));
        builder.setCategory(Notification.CATEGORY_TRANSPORT);

        // Compact-view indices 0, 1, 2 refer to the order of the addAction calls below (previous,
        // play/pause, next), so adding an action before these shifts which buttons appear.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle(builder);
        MediaSessionCompat.Token token = session.getSessionToken();
        style.setMediaSession(token);

        // add skip-to-previous action
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_previous,
                getString(R.string.notification_action_back),
                createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));

        // add play-pause action
        if (player.isPlaying() || player.isBuffering()) {
            // Pause is shown while playing or buffering. When stopped (showPlay), the play button
            // sends KEYCODE_MEDIA_REWIND; otherwise it sends KEYCODE_MEDIA_PLAY.
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_pause,
                    getString(R.string.notification_action_pause),
                    createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        } else if (showPlay) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play,
                    getString(R.string.notification_action_play),
                    createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_REWIND)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play,
                    getString(R.string.notification_action_play),
                    createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY)));
        }
        // add skip-to-next action
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_next,
                getString(R.string.notification_action_next),
                createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_NEXT)));

        // add close button to notification
        builder.addAction(new NotificationCompat.Action(R.drawable.shared_ic_x,
                getString(R.string.notification_action_close),
                createMediaButtonIntent(this, KeyEvent.KEYCODE_MEDIA_STOP)));
        // show skip-back, play-pause and skip-forward in compact view
        style.setShowActionsInCompactView(0, 1, 2);

        // setWhen(0L) gives every update the same timestamp.
        builder.setWhen(0L);
        builder.setStyle(style);

        return builder.build();
    }

    private void stopForegroundNotification() {
        // Clearing the cached title and icon makes the next buildNotification call produce a
        // notification even if the same track comes back.
        notificationActive = false;
        lastTitle = null;
        lastIconRes = -1;

        // deactivate the media session
        MediaSessionCompat session = getSession();
        if (session != null) {
            session.setActive(false);
        }

        // clear the notification itself
        stopForeground(true);
    }


// === Media state

    @Override
    public void update(Observable observable, Object o) {
        // An event with no track only refreshes the notification from the queue; otherwise the
        // track is converted and its metadata published.
        if (o instanceof PlaybackEvent) {
            notificationActive = true;
            PlaybackEvent event = (PlaybackEvent) o;
            if (event.getState().getTrack() == null) {
                refreshNotification();
            } else {
                onTrackChanged(event.getState().getTrack().toTrackInfo());
            }
        }

        if (o instanceof TrackListEvent) {
            notificationActive = true;
            // A track-list change that leaves no tracks or no current track removes the
            // notification.
            if (getQueue().getTracks().isEmpty() || getQueue().getCurrentTrack() == null) {
                stopForegroundNotification();
            }
        }

        if (o instanceof PlaybackEvents.PlaybackStateChange) {
            PlaybackEvents.PlaybackStateChange e = (PlaybackEvents.PlaybackStateChange)o;
            TrackInfo track = e.getTrack();

            // A queue change without a track refreshes from the queue, and a track change with a
            // track republishes metadata; other combinations fall through to the end/play/pause
            // handling.
            if (e.isQueueChanged() && track == null) {
                refreshNotification();
            } else if (e.trackChanged && track != null) {
                notificationActive = true;
                onTrackChanged(track);
            }

            if (e.isTrackEnded()) {
                notificationActive = true;
                // ensure the track is actually finished, rather than a 30s weekly track
                boolean forcePlay = false;
                if (track != null) {
                    // Position is in milliseconds and duration in seconds, so both are compared in
                    // whole seconds. Example: position 185400 ms gives 185; with a 180-second
                    // non-BCWeekly track, 185 > 180 sets forcePlay, the track is played again and
                    // the return skips the state update.
                    int playheadPosition = player.getPosition() / 1000;
                    forcePlay = track.getTrackType() != TrackInfo.TrackType.BCWeekly && playheadPosition > track.getDuration();
                }
                if (forcePlay) {
                    player.playTrack(track);
                    return;
                }

                // update the playback state and the notification for the ended track
                updatePlaybackState(track);
                // BCWeekly tracks republish their metadata here, but only the first time each
                // track id ends, because updateWeeklyMetadata compares it against lastTrackId.
                if (track != null) {
                    if (track.getTrackType() == TrackInfo.TrackType.BCWeekly) {
                        updateWeeklyMetadata(track);
                    }
                }

            } else if (e.isPlaying() || e.isPaused()) {
                notificationActive = true;
                // update the notification enough to include the new playback state
                updatePlaybackState(track);
            }
        }

        // A fan-state event empties the queue; the resulting queue events then decide what happens
        // to the notification.
        if (o instanceof FanStateEvent) {
            getQueue().clear();
        }

    }

    private int getPlaybackStateCode() {
        // Maps the controller's integer state onto session states: 1 and 4 are stopped, 2 is
        // buffering, and 3 is playing or paused depending on isPlaying. Any other value falls back
        // to paused.
        switch(player.getState()) {
            case 1:
            case 4:
                return PlaybackStateCompat.STATE_STOPPED;
            case 2:
                return PlaybackStateCompat.STATE_BUFFERING;
            case 3:
                return player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        }

        return PlaybackStateCompat.STATE_PAUSED;
    }

    private void updatePlaybackState(TrackInfo track) {
        // update the media style's playback state
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(getPlaybackStateCode(), player.getPosition(), player.getPlaybackSpeed());

        stateBuilder.setBufferedPosition(player.getBufferedPosition());

        if (track != null) {
            stateBuilder.setActiveQueueItemId(track.getTrackID());
        }

        // The actions offer pause while playing or buffering and play otherwise, and always
        // include rewind, next, previous and stop. Controllers such as car displays enable their
        // buttons from this bitmask.
        long actions =
            (player.isPlaying() || player.isBuffering()
                ? PlaybackStateCompat.ACTION_PAUSE
                : PlaybackStateCompat.ACTION_PLAY) |
            PlaybackStateCompat.ACTION_REWIND |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_STOP;
        stateBuilder.setActions(actions);

        final boolean wishlistEnabled = AppServices.getFeatureFlags().isWishlistEnabled();

        // The wishlist button is only added in car mode, with a track and the feature flag on. An
        // item that is neither collected nor wishlisted gets an add action, and a wishlisted item
        // gets a remove action. Collected items that are not wishlisted get neither.
        if (isCarMode(getBaseContext()) && track != null && wishlistEnabled) {
            // in car mode, if the current track is neither owned nor wishlisted, we want to show a wishlist button
            if (!AppServices.getCollection().contains(track.getTalreviaType(), track.getTalreviaID()) &&
                    !AppServices.getWishlist().contains(track.getTalreviaType(), track.getTalreviaID())) {

                // The extras identify the item and say whether to add or remove it; the session
                // callback receives them under the shared action name "bandcamp_wishlist".
                Bundle extras = new Bundle();
                extras.putChar("talrevia_type", track.getTalreviaType());
                extras.putLong("talrevia_id", track.getTalreviaID());
                extras.putLong("band_id", track.bandID);
                extras.putBoolean("remove_from_wishlist", false);

                stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction
                        .fromCustomAction(new PlaybackState.CustomAction.Builder("bandcamp_wishlist", getString(R.string.wishlist), R.drawable.auto_wishlist_heart_off)
                                                .setExtras(extras)
                                                .build()));
            } else if (AppServices.getWishlist().contains(track.getTalreviaType(), track.getTalreviaID())) { // offer to remove from the wishlist if this item IS in the wish list.
                Bundle extras = new Bundle();
                extras.putChar("talrevia_type", track.getTalreviaType());
                extras.putLong("talrevia_id", track.getTalreviaID());
                extras.putLong("band_id", track.bandID);
                extras.putBoolean("remove_from_wishlist", true);

                stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction
                        .fromCustomAction(new PlaybackState.CustomAction.Builder("bandcamp_wishlist", "Remove from wishlist", R.drawable.auto_wishlist_heart_on)
                                .setExtras(extras).build()));
            }
        }

        PlaybackStateCompat playbackState = stateBuilder.build();
        MediaSessionCompat session = getSession();
        if (session != null) {
            session.setPlaybackState(playbackState);
        }

        // The notification is only refreshed when session metadata already exists, because
        // buildNotification returns null without it. A stopped state passes showPlay true, which
        // forces a rebuild with the play button.
        int playbackStateCode = getPlaybackStateCode();
        MediaSessionCompat sessionForController = getSession();
        MediaControllerCompat controller = sessionForController != null ? sessionForController.getController() : null;
        if (track != null && !getQueue().getTracks().isEmpty() && controller != null && controller.getMetadata() != null) {
            updateForegroundNotification(track, playbackStateCode == PlaybackStateCompat.STATE_STOPPED);
        }
    }

    public static boolean isCarMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * A null track only activates the session, without publishing metadata; getSession() must not
     * be null here.
     */
    private void onTrackChanged(TrackInfo track) {
        notificationActive = true;
        if (track != null) {
            updateMetadata(track);
        } else {
            getSession().setActive(true);
        }
    }

    private void updateWeeklyMetadata(TrackInfo track) {
        if (track.getTrackType() != TrackInfo.TrackType.BCWeekly) {
            return;
        }

        // lastTrackId starts at 0 and only changes here, so each weekly track id is published once
        // in a row; another weekly track id publishes again.
        if (lastTrackId == track.getTrackID()) {
            return;
        }

        lastTrackId = track.getTrackID();

        updateMetadata(track);
    }

    private void updateMetadata(final TrackInfo track) {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        // BCWeekly tracks take their duration from the context's total, so they cannot be
        // published without a context.
        if (track.trackType == TrackInfo.TrackType.BCWeekly && track.getContext() == null) {
            log.info("updateCurrentNotificationMetadata bailing, no context for BCWeekly track");
            return;
        }

        Float duration = track.trackType == TrackInfo.TrackType.BCWeekly ? track.getContext().totalDuration : track.getDuration();
        // Seconds are converted to milliseconds, for example 213.5 becomes 213500. The unboxing of
        // duration throws if it is null.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Math.round(duration * 1000));

        if (!TextUtils.isEmpty(track.getAlbumTitle())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.getAlbumTitle());
        }

        if (!TextUtils.isEmpty(track.getCustomArtist())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.getCustomArtist());
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.getArtist());
        }

        if (!TextUtils.isEmpty(track.getTitle())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getTitle());
        }

        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(track.getTrackID()));
        // Track number and count come from the queue's current index and size at the moment of
        // building, not from the track itself.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getQueue().getCurrentIndex());
        builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueue().getTracks().size());

        final Long artID = track.getArtID();

        // Only the art URI goes into the metadata; the loaded bitmap is not used. The load just
        // delays publishing until the image is fetched, and success and failure both publish the
        // same metadata.
        if (artID != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                    Artwork.getUrlForMediaDescription(artID));

            // the metadata is published once the artwork has loaded, whether or not loading succeeded
            Artwork.load(track.getArtID())
                    .addSuccessListener(new Promise.SuccessListener<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // A NullPointerException, for example when getSession() returns null
                            // after the service is gone, is swallowed, so a late callback is
                            // silently ignored.
                            try {
                                setSessionMetadata(builder.build());
                                if (notificationActive) {
                                    updateForegroundNotification(track, false);
                                }
                            } catch (NullPointerException nullEx) {
                                // ignored
                            }
                        }
                    })
                    .addFailureListener(new Promise.FailureListener() {
                        @Override
                        public void onFailure(String errorMessage, Throwable exception) {
                            try {
                                setSessionMetadata(builder.build());
                                if (notificationActive) {
                                    updateForegroundNotification(track, false);
                                }
                            } catch (NullPointerException nullEx) {
                                // ignored
                            }
                        }
                    });
        } else {
            try {
                setSessionMetadata(builder.build());
                if (notificationActive) {
                    updateForegroundNotification(track, false);
                }
            } catch (NullPointerException nullEx) {
                // ignored
            }
        }
    }

    private void setSessionMetadata(MediaMetadataCompat meta) {
        // After the metadata, the playback state is set to STATE_PLAYING at position 0 and speed
        // 0, which replaces any state set earlier by updatePlaybackState.
        getSession().setMetadata(meta);
        getSession().setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build());
    }

    private void refreshNotification() {
        Track currentTrack = getQueue().getCurrentTrack();

        // The session is deactivated first; it is reactivated only if updateForegroundNotification
        // actually posts a notification.
        MediaSessionCompat session = getSession();
        if (session != null) {
            session.setActive(false);
        }

        // The notification is removed when the queue is empty or has no next track. Otherwise the
        // current track, or the last track in the queue if there is none, is shown with showPlay
        // true, which bypasses the unchanged-notification check.
        if (getQueue().getTracks().isEmpty() || !getQueue().hasNext()) {
            stopForegroundNotification();
        } else {
            List<? extends Track> tracks = getQueue().getTracks();
            if (currentTrack == null && !tracks.isEmpty()) {
                currentTrack = tracks.get(tracks.size() - 1);
            }

            if (currentTrack != null) {
                updateForegroundNotification(currentTrack.toTrackInfo(), true);
            }
        }
    }

    private int getPlayPauseIcon() {
        // Must match the choice in buildNotification's play/pause action so the lastIconRes
        // comparison reflects what the notification shows.
        return player.isPlaying() || player.isBuffering() ?
                R.drawable.ic_media_pause :
                R.drawable.ic_media_play;
    }

    private static PendingIntent createMediaButtonIntent(Context context, int keycode) {
        // The broadcast is limited to this app's package and carries a key-down event for the
        // given key; MediaButtonReceiver forwards it to the session.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        // The keycode is used as the request code because PendingIntents that differ only in
        // extras count as the same; sharing one code would make every button send the same key.
        return PendingIntent.getBroadcast(context, keycode, intent, 0);
    }
}
