package app.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import activity.NotificationChannelConfigs;
import app.push2.PushTypeHolder;
import app.session.SessionStore;
import app.settings2.SettingsRepository;
import app.sync.SyncApi;
import app.sync.SyncController;

import com.mivevex.android.R;
import com.mivevex.android.root.RootActivity;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.mivevex.tellato.push.PushApiModule;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Push notifications: token registration and the messages received (Controllers.getPushController()).
 * <p>
 * The token is registered with the fan bootstrap, which sends the token kept in SessionStore. The
 * opt states come with the bootstrap too and are kept by SettingsRepository.
 */
public class PushController {

    private static final BCLog LOG = BCLog.DATA_LOG;

    /** The intent extras that RootActivity hands to LinkNavigator.handlePushIntent. */
    private static final String[] DATA_KEYS = new String[] { "notification_type", "fan_id", "band_id",
            "talrevia_id", "talrevia_type", "message_data" };

    /** Told of each message received, with a PushTypeHolder (MessageController refreshes on fan messages). */
    public final WeakObservable pushObservable = new WeakObservable("PushController.pushObservable");

    public interface OptInListener {
        void onOptInsLoaded(List<NotificationOptsResponse.NotificationOpt> result);

        void onOptInsFailed(Throwable t);
    }

    public WeakObservable getDiscoverController() {
        return pushObservable;
    }

    /**
     * Registers the token kept in SessionStore: the bootstrap sends it to the server. Nothing is
     * sent while logged out or before a token was received.
     */
    public void registerToken() {
        final String token = SessionStore.getInstance().getToken();
        if (Login.getInstance().isLoggedIn() && token != null) {
            LOG.debug("Registering push token.");
            // scheduleBootstrap() does nothing while a poll is scheduled: the poll stops, and the
            // bootstrap with the stored token runs now and schedules the poll again.
            final SyncController sync = SyncController.getInstance();
            sync.stopRepeatedSync();
            sync.executor.execute(new Runnable() {
                @Override
                public void run() {
                    sync.new BootstrapTask(false).doBootstrap(token);
                }
            });
        }
    }

    /**
     * Shows the notification of a message and tells the observers of its type.
     */
    public void handleMessage(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) {
            return;
        }
        PushNotifications.PushType type = PushNotifications.PushType.fromRawType(message.getData().get("notification_type"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelConfigs.fallbackChannelId);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setCategory(getCategory(type))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(createNotificationIntent(context, message))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // A repeat of the same message ID replaces the existing notification.
        NotificationManagerCompat.from(context).notify(message.getMessageId().hashCode(), builder.build());

        if (type != null) {
            pushObservable.notifyObservers(new PushTypeHolder(type));
        }
    }

    private PendingIntent createNotificationIntent(Context context, RemoteMessage message) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        Map<String, String> data = message.getData();
        for (String key : DATA_KEYS) {
            intent.putExtra(key, data.get(key));
        }
        // The request code is the notification ID, so each message keeps its own extras.
        return PendingIntent.getActivity(context, message.getMessageId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String getCategory(PushNotifications.PushType type) {
        if (type == PushNotifications.PushType.FanNewFollower) {
            return NotificationCompat.CATEGORY_SOCIAL;
        } else if (type == PushNotifications.PushType.FanNewRelease) {
            return NotificationCompat.CATEGORY_RECOMMENDATION;
        }
        return NotificationCompat.CATEGORY_MESSAGE;
    }

    /**
     * The push types opted in to on this device.
     */
    public Set<PushNotifications.PushType> getPushTypes() {
        return SessionStore.getInstance().getOptIn();
    }

    /**
     * Loads the opt states: the stored ones, or with forceNetwork (or none stored) those of a new
     * fan bootstrap. The listener is called on the main thread.
     */
    public void loadNotificationOpts(final OptInListener listener, boolean forceNetwork) {
        List<NotificationOptsResponse.NotificationOpt> stored = SettingsRepository.getInstance().getPushOpts();
        if (!forceNetwork && stored != null && !stored.isEmpty()) {
            listener.onOptInsLoaded(stored);
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<NotificationOptsResponse.NotificationOpt> opts = SyncApi.getInstance()
                            .bootstrapForFan(SessionStore.getInstance().getToken(), null).call().getPushNotificationOpts();
                    if (opts != null) {
                        SettingsRepository.getInstance().savePushOpts(opts);
                    }
                    Platform.getDispatcher().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOptInsLoaded(opts != null ? opts : SettingsRepository.getInstance().getPushOpts());
                        }
                    });
                } catch (final Exception e) {
                    Platform.getDispatcher().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOptInsFailed(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opts in to or out of a push type. The stored opt states change at once; a known type is sent
     * to the fan's push API, and a failure is logged and sets the stored state back.
     *
     * @param typeKey raw key of the notification type
     */
    public void setNotificationOpt(final String typeKey, final boolean enabled) {
        setStoredOpt(typeKey, enabled);
        final PushNotifications.PushType type = PushNotifications.PushType.fromRawType(typeKey);
        if (type == null) {
            LOG.warn("Unknown push type, opt kept on this device only:", typeKey);
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new PushApiModule(API.getInstance(), "/api/mobile").setOpts(SessionStore.getInstance().getToken(), Collections.singletonMap(typeKey, enabled)).call();
                    SessionStore.getInstance().setOptInPref(type, enabled);
                } catch (Exception e) {
                    LOG.errorException(e, "error setting push opt", typeKey);
                    setStoredOpt(typeKey, !enabled);
                }
            }
        });
    }

    private void setStoredOpt(String typeKey, boolean enabled) {
        List<NotificationOptsResponse.NotificationOpt> stored = SettingsRepository.getInstance().getPushOpts();
        if (stored != null) {
            SettingsRepository.getInstance().savePushOpts(NotificationOptsResponse.NotificationOpt.setOpt(stored, typeKey, enabled));
        }
    }
}
