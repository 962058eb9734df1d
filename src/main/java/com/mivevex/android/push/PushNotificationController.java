/*
 * Keeps the device's Firebase push token registered with the backend while the user is logged in
 * and unregistered while logged out, following login events from the application-wide observable.
 * On registration it merges the locally stored opt-ins and unknown-type opts into one enablement
 * map that is sent along with the token. A cached list of per-type opts, mOpts, is filled from
 * bootstrap data, from a network fetch in getOpts, or optimistically by setOpt, which writes the
 * opposite value back if the backend call fails. Incoming messages become high-priority system
 * notifications unless an open direct-message page consumes them.
 */
package com.mivevex.android.push;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedInEvent;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.messaging.DirectMessageDetailFragment;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.tellato.FanApi;
import com.mivevex.tellato.push.FanPushNotifications;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Manages push notifications!
 * <p>
 * Registers the push token when logged in, unregisters it when logged out.
 * <p>
 * Tracks notification opts and sets notification opts on the backend.
 */
public class PushNotificationController implements Observer {

        private static final BCLog log = BCLog.defaultLog;

    /**
     * Written from background threads (the AsyncTask in setOpt) and replaced wholesale rather than
     * mutated, so volatile makes each new list visible to readers. It starts empty, which makes
     * getOpts go to the network until a list arrives.
     */
    private volatile List<NotificationOptsResponse.NotificationOpt> mOpts = new LinkedList<>();

    /**
     * Built in a field initializer with this, before the constructor body runs; it is registered
     * with bootstrap only at the end of the constructor.
     */
    private PushNotificationOptListener mListener = new PushNotificationOptListener(this);

    private final FanPushNotifications mPushNotifications;

    public PushNotificationController() {
        // Set up Firebase.
        FirebaseApp.initializeApp(PlayerApplication.getInstance());

        // Created after Firebase is initialized, since the token lookup through FirebaseInstanceId
        // needs the default FirebaseApp to exist.
        mPushNotifications = new FanPushNotifications();

        PlayerApplication.observable.addObserver(this);

        // Login events only arrive for changes made after the observer is added, so the current
        // state is synced once here.
        if (LoginController.loggedIn()) {
            register();
        } else {
            unregister();
        }

        Controllers.bootstrap().registerListener(mListener);
    }

    /**
     * Gets the token provided by the push backend.
     *
     * @return token, or null if logged out or a token hasn't been provided yet
     */
    @Nullable
    public String getToken() {
        // Returns null whenever logged out, even if Firebase already holds a token.
        return LoginController.loggedIn() ? FirebaseInstanceId.getInstance().getToken() : null;
    }

    public void register() {
        // Quick check on the calling thread; the real work runs in the background, where the token
        // is read again in case it changed meanwhile.
        if (LoginController.loggedIn() && getToken() != null) {
            log.debug("Registering.");

            Promise.runAsync(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    String token = getToken();
                    if (token != null) {
                        Set<PushNotifications.PushType> builtInOptIns = mPushNotifications.getOptIn();
                        Map<String, Boolean> enablements = new HashMap<>(builtInOptIns.size());
                        // Opts for notification types not known as a PushType.
                        Map<String, Boolean> unknownOpts = mPushNotifications.getUnknownOpts();
                        // Unknown opts go in first and known opt-ins are then written as true, so
                        // a known key wins over an unknown entry. Example: opt-ins {FanMessage}
                        // and unknown {"x": false} give {"x": false, FanMessage key: true}.
                        enablements.putAll(unknownOpts);

                        // Push types known and opted in to locally.
                        for (PushNotifications.PushType type : builtInOptIns) {
                            enablements.put(type.key, true);
                        }

                        // If we have opt in states but no enablements, opt out of
                        // every fan push type.
                        if (enablements.isEmpty() && mPushNotifications.hasOptInStates()) {
                            // An empty map after recorded opt-in states means the user opted out
                            // of everything, so every fan push type is sent as false. With no
                            // opt-in states at all, the empty map is sent unchanged.
                            for (PushNotifications.PushType type : PushNotifications.PushType.getFanPushTypes()) {
                                enablements.put(type.key, false);
                            }
                        }
                        mPushNotifications.registerToken(getToken(), enablements);
                    }
                    return null;
                }
            }).addFailureListener(new Promise.FailureListener() {
                @Override
                public void onFailure(String s, Throwable throwable) {
                    // Failures are only logged; nothing retries the registration.
                    log.errorException(throwable, "Error registering token and setting opts:", s);
                }
            });
        }
    }

    /**
     * Runs without any login check, including from the constructor when the app starts logged out.
     */
    public void unregister() {
        log.debug("Unregistering.");
        mPushNotifications.unregisterToken();
    }

    @Override
    public void update(Observable o, Object event) {
        // Other events are ignored. A login still registers nothing if Firebase has not produced a
        // token yet.
        if (event instanceof LoggedInEvent) {
            register();
        }
        else if (event instanceof LoggedOutEvent) {
            unregister();
        }
    }

    /**
     * Show a notification, unless an open message detail page handles it.
     *
     * @param context presumably the application context
     * @param message the message to display
     */
    @MainThread
    void processNotification(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages carry no notification payload and are dropped here without any
        // notification.
        if (notification != null) {
            // The type is null when the data has no notification_type; the category mapping then
            // falls back to a message.
            PushNotifications.PushType type = getNotificationType(message);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            String category = getCategory(type);
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setCategory(category)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(createNotificationIntent(context, message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            // The inbox is refreshed for every fan message, even one the open detail page later
            // consumes.
            if (type == PushNotifications.PushType.FanMessage) {
                Controllers.messages().refreshInbox(false);
            }

            Activity current = PlayerApplication.getInstance().getCurrentActivity();
            if (current != null && current instanceof RootActivity) {
                RootActivity ra = (RootActivity) current;
                BCFragment frag = ra.getCurrentFragment();

                // Suppression needs all of the following: the current activity is a RootActivity,
                // its fragment is a DirectMessageDetailFragment, the message is a FanMessage, and
                // onNewFanMessage returns true.
                if (frag != null && frag instanceof DirectMessageDetailFragment) {
                    if (type == PushNotifications.PushType.FanMessage) {
                        DirectMessageDetailFragment detailFragment = (DirectMessageDetailFragment) frag;
                        // If the open detail page handles the message, don't notify.
                        if (detailFragment.onNewFanMessage(message)) {
                            return;
                        }
                    }
                }
            }

            // The notification id is the message id's hash, so a message delivered again replaces
            // its own notification instead of adding a second one.
            manager.notify(message.getMessageId().hashCode(), builder.build());
        }
    }

    private PendingIntent createNotificationIntent(Context context, RemoteMessage message) {
        Intent notificationIntent = new Intent(context, RootActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        Map<String, String> data = message.getData();
        for (String key : FanPushNotifications.DATA_KEYS) {
            // Every key in DATA_KEYS is copied; a key absent from the data is still added, with a
            // null value.
            notificationIntent.putExtra(key, data.get(key));
        }
        // The request code is the message id's hash because PendingIntent matching ignores extras.
        // With flags 0, a shared code would hand back an existing intent still carrying an earlier
        // message's extras.
        return PendingIntent.getActivity(context, message.getMessageId().hashCode(), notificationIntent, 0);
    }

    @Nullable
    private PushNotifications.PushType getNotificationType(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String typeStr = null;
        if (data.containsKey("notification_type")) {
            typeStr = data.get("notification_type");
        }
        return typeStr == null ? null : PushNotifications.PushType.fromRawType(typeStr);
    }

    /**
     * Maps the types with settings available for the user
     * to an Android notification category.
     *
     * @param type PushType for the notification.
     * @return Category of notification.
     */
    @NonNull
    private String getCategory(@Nullable PushNotifications.PushType type) {
        String category;
        if (type == null) {
            category = NotificationCompat.CATEGORY_MESSAGE;
        } else {
            switch (type) {
                // Example: FanNewFollower maps to social and FanNewRelease to recommendation; a
                // null type or any other type maps to message.
                case FanNewFollower:
                    category = NotificationCompat.CATEGORY_SOCIAL;
                    break;
                case FanNewRelease:
                    category = NotificationCompat.CATEGORY_RECOMMENDATION;
                    break;
                default:
                    category = NotificationCompat.CATEGORY_MESSAGE;
                    break;
            }
        }
        return category;
    }

    @NonNull
    private String getGroup(@Nullable PushNotifications.PushType type) {
        String group;
        // Same split as getCategory, giving a group name for each case.
        if (type == null) {
            group = "other";
        } else {
            switch (type) {
                case FanNewFollower:
                    group = "newfollower";
                    break;
                case FanNewRelease:
                    group = "newrelease";
                    break;
                default:
                    group = "message";
                    break;
            }
        }
        return group;
    }

    private void setOpts(List<NotificationOptsResponse.NotificationOpt> opts) {
        // Stores the given list reference as is; it may be null if a response has no opts.
        mOpts = opts;
    }

    public Set<PushNotifications.PushType> getLocalOpts() {
        return mPushNotifications.getOptIn();
    }

    /**
     * Used for settings pages. No callback provided; on failure the
     * local opt state is reverted.
     *
     * @param typeKey raw key of the notification type to opt in to or out of;
     *                it may not match any known PushType
     * @param enabled true if opt-in desired, else false
     */
    public void setOpt(final String typeKey, final boolean enabled) {
        // Nothing to do without a token or an opt list.
        final String token = getToken();
        // A null mOpts also stops the call, because NotificationOpt.setOpt is applied to the list.
        if (token == null || mOpts == null) {
            return;
        }
        // The cached list is updated before the backend call, so settings pages see the change at
        // once.
        mOpts = NotificationOptsResponse.NotificationOpt.setOpt(mOpts, typeKey, enabled);
        PushNotifications.PushType type = PushNotifications.PushType.fromRawType(typeKey);
        // Known types go through mPushNotifications with a callback. Keys that match no PushType
        // are recorded as unknown opts and sent straight to the fan push API on an AsyncTask
        // thread.
        if (type != null) {
            mPushNotifications.setOpt(type, enabled, new PushNotifications.SetOptCallback() {
                @Override
                public void onSetOpt(@NonNull PushNotifications.PushType type, boolean optIn,
                        @Nullable Throwable throwable) {
                    if (throwable != null) {
                        log.errorException(throwable, "error setting opts");
                        // Revert the local opt state.
                        mOpts = NotificationOptsResponse.NotificationOpt.setOpt(mOpts,
                                typeKey,
                                enabled ? false : true
                        );
                    }
                }
            });
        } else {
            // Saved locally first, so register includes this key in its enablement map.
            mPushNotifications.setUnknownOpt(typeKey, enabled);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FanApi.push()
                                .setOpts(token, Collections.singletonMap(typeKey, enabled))
                                .call();
                    } catch (Exception e) {
                        log.errorException(e, "error setting opts");
                        // Revert the local opt state.
                        mOpts = NotificationOptsResponse.NotificationOpt.setOpt(mOpts,
                                typeKey, enabled ? false : true);
                    }
                }
            });
        }
    }

    public Promise<List<NotificationOptsResponse.NotificationOpt>> getOpts(boolean forceNetwork) {
        final String token = getToken();
        // Without a token, the promise fails at once instead of making a request.
        if (token == null) {
            return new Promise<List<NotificationOptsResponse.NotificationOpt>>()
                    .fail("No token specified", new IllegalStateException("No token configured yet."));
        }
        // An empty cached list counts as missing, so if the server returns no opts, every later
        // call fetches again.
        if (mOpts != null && !mOpts.isEmpty() && !forceNetwork) {
            return new Promise<List<NotificationOptsResponse.NotificationOpt>>().resolve(mOpts);
        }
        return Promise.runAsync(new Callable<NotificationOptsResponse>() {
            @Override
            public NotificationOptsResponse call() throws Exception {
                return FanApi.push().notificationOptStates(token).call();
            }
        }).map(new Promise.Transformer<NotificationOptsResponse, List<NotificationOptsResponse.NotificationOpt>>() {
            @Override
            public List<NotificationOptsResponse.NotificationOpt> transform(NotificationOptsResponse result) {
                // The fetched list becomes the cache before it is handed to the caller.
                setOpts(result.getOpts());
                return result.getOpts();
            }
        });
    }

    private static class PushNotificationOptListener extends BootstrapController.Listener {

        private final PushNotificationController mController;

        PushNotificationOptListener(PushNotificationController controller) {
            // Registers under this name with the bootstrap controller, which routes the matching
            // data to this listener.
            super("push_notification_opts");
            mController = controller;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONArray data) {
            Promise<Boolean> promise;
            if (data == null) {
                // Null data leaves the cached opts untouched and still reports success.
                promise = new Promise<Boolean>().resolve(true);
            } else {
                // Gson needs the parameterized List of NotificationOpt type to build the elements
                // as NotificationOpt rather than generic maps. A parse exception propagates out of
                // this method instead of resolving the promise.
                List<NotificationOptsResponse.NotificationOpt> opts = BCGson.getCustomGson().fromJson(
                        data.toString(),
                        (java.lang.reflect.Type) TypeToken.getParameterized(List.class, NotificationOptsResponse.NotificationOpt.class).getType());
                mController.setOpts(opts);
                promise = new Promise<Boolean>().resolve(true);
            }
            return promise;
        }
    }
}
