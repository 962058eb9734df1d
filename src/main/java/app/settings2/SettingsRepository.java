/*
 * Runs fan settings requests off the calling thread and caches the email and push notification opt
 * lists as JSON in preferences. It clears that cache when the logged-in fan changes. Each request
 * method wraps a FanSettingsApi request in an AsyncRequestTask on the thread pool executor. It
 * reports either the response or the task's throwable to an optional callback. The shared instance
 * observes the fan session's user observable, and update tracks the current fan id so that opts
 * stored for one fan are dropped when another appears or nobody is logged in. savePushOpts reads
 * the stored push opts to decide whether to seed enabled flags from the session opt-ins.
 */
package app.settings2;

import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.settings.data.SavedPurchasePrefsResponse;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.gson.JsonSyntaxException;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import app.download.ErrorResponse;
import platform.Preferences;
import app.session.SessionStore;
import app.user.FanSession;
import util.AsyncRequestTask;

public class SettingsRepository implements Observer {
    /**
     * Preference keys under which the opt lists are stored as JSON arrays; both are written with
     * null to clear them.
     */
    public static String emailOptsKey = "com.mivevex.settings.email_notification_opts";
    public static String pushOptsKey = "com.mivevex.settings.push_notification_opts";
    public static final BCLog log = BCLog.BANDCAMP_LOG;
    /**
     * Created when the class loads, so the constructor's registration with the user observable
     * happens at that point.
     */
    public static SettingsRepository instance = new SettingsRepository();

    /**
     * Id of the fan whose opts are cached; 0 means no fan is known.
     */
    public long userId = 0;
    public final FanSettingsApi api;
    public final Preferences store;
    /**
     * Supplies the set of push types the user has opted in to, read when push opts are first
     * saved.
     */
    public final SessionStore pushPrefs;
    public WeakObservable userObservable;

    public interface RemoveAddressCallback {
        /**
         * Called with a parsed response from the server
         */
        public void onAddressRemoved(ErrorResponse response);

        /**
         * Called when an error occurred.
         *
         * @param throwable the error that occurred
         */
        public void onRemoveAddressError(Throwable throwable);
    }

    public interface SavedPrefsCallback {
        public void onResult(SavedPurchasePrefsResponse response, Throwable throwable);
    }

    public interface ShippingAddressCallback {
        public void onAddressSaved(ErrorResponse response);
        public void onSaveAddressError(Throwable throwable);
    }

    public interface StoredCardCallback {
        public void onSuccess(ErrorResponse response);
        public void onError(Throwable throwable);
    }

    public SettingsRepository() {
        api = FanSettingsApi.getInstance();
        store = Platform.getPreferences();
        pushPrefs = SessionStore.getInstance();
        userObservable = FanSession.getUserObservable();
        // Takes the logged-in fan's id before observing, so a later notification for that same fan
        // keeps the cached opts instead of clearing them.
        FanInfo info = FanSession.getLoggedInFan();
        if (info != null) {
            userId = info.getID();
        }
        userObservable.addObserver(this);
    }

    public static SettingsRepository getInstance() {
        return instance;
    }

    /**
     * The callback may be null; the request still runs and its outcome is dropped.
     */
    public void removeDefaultShippingAddress(final RemoveAddressCallback callback) {
        AsyncRequestTask<ErrorResponse> task = new AsyncRequestTask<ErrorResponse>() {

            @Override
            public ErrorResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.removeDefaultShippingAddress().call();
            }

            @Override
            public void onPostExecute(ErrorResponse response) {
                if (callback != null) {
                    // A non-null mThrowable selects the error callback; otherwise the parsed
                    // response goes to the success callback.
                    if (mThrowable != null) {
                        callback.onRemoveAddressError(mThrowable);
                    } else {
                        callback.onAddressRemoved(response);
                    }
                }
            }
        };
        // Starts the task on the thread pool executor; the callback is invoked from onPostExecute
        // once the background call finishes.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the other request methods, one callback receives both the response and the throwable,
     * so the caller must check which is set.
     */
    public void fetchSavedPrefs(final SavedPrefsCallback callback) {
        AsyncRequestTask<SavedPurchasePrefsResponse> task = new AsyncRequestTask<SavedPurchasePrefsResponse>() {

            @Override
            public SavedPurchasePrefsResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getSavedPurchasePrefs().call();
            }

            @Override
            public void onPostExecute(SavedPurchasePrefsResponse response) {
                if (callback != null) {
                    callback.onResult(response, mThrowable);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void saveEmailOpts(List<EmailOptsResponse.EmailOpt> opts) {
        // Null clears the stored email opts instead of saving an empty array.
        if (opts == null) {
            Platform.getPreferences().putString(emailOptsKey, null);
            return;
        }
        // The list is copied into an exactly sized array so that Gson writes a plain JSON array of
        // opts.
        EmailOptsResponse.EmailOpt[] optsArray = new EmailOptsResponse.EmailOpt[opts.size()];
        optsArray = opts.toArray(optsArray);
        String json = BCGson.getCustomGson().toJson(optsArray, EmailOptsResponse.EmailOpt[].class);
        Platform.getPreferences().putString(emailOptsKey, json);
    }

    public void saveDefaultShippingAddress(final long addressId, final String sig, final ShippingAddressCallback callback) {
        AsyncRequestTask<ErrorResponse> task = new AsyncRequestTask<ErrorResponse>() {

            @Override
            public ErrorResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.saveDefaultShippingAddress(addressId, sig).call();
            }

            @Override
            public void onPostExecute(ErrorResponse response) {
                if (callback != null) {
                    if (mThrowable != null) {
                        callback.onSaveAddressError(mThrowable);
                    } else {
                        callback.onAddressSaved(response);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void savePushOpts(List<NotificationOptsResponse.NotificationOpt> opts) {
        if (opts == null) {
            Platform.getPreferences().putString(pushOptsKey, null);
            return;
        }
        // Seeding happens only when nothing is stored yet, such as after a clear. Later saves keep
        // the enabled flags the caller passed.
        if (getPushOpts() == null) {
            // nothing stored yet: enable the opts whose push type the user already opted in to
            Set<PushNotifications.PushType> optIns = pushPrefs.getOptIn();
            for (NotificationOptsResponse.NotificationOpt opt : opts) {
                PushNotifications.PushType pt = PushNotifications.PushType.fromRawType(opt.getType());
                if (optIns.contains(pt)) {
                    // Only turns flags on; opts already enabled stay enabled and none are disabled
                    // here.
                    opt.setEnabled(true);
                }
            }
        }
        NotificationOptsResponse.NotificationOpt[] optsArray = new NotificationOptsResponse.NotificationOpt[opts.size()];
        optsArray = opts.toArray(optsArray);
        String json = BCGson.getCustomGson().toJson(optsArray, NotificationOptsResponse.NotificationOpt[].class);
        Platform.getPreferences().putString(pushOptsKey, json);
    }

    /**
     * Returns null when the stored string is missing or empty. Returns an empty list when the JSON
     * fails to parse, which also stops savePushOpts from seeding. Otherwise returns a fixed-size
     * list backed by the parsed array.
     */
    public List<NotificationOptsResponse.NotificationOpt> getPushOpts() {
        String json = Platform.getPreferences().getString(pushOptsKey);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            NotificationOptsResponse.NotificationOpt[] response = (NotificationOptsResponse.NotificationOpt[]) BCGson.getCustomGson().fromJson(json, NotificationOptsResponse.NotificationOpt[].class);
            return Arrays.asList(response);
        } catch (JsonSyntaxException e) {
            log.errorException(e, "problem parsing push opts JSON:", json);
            return new ArrayList<>();
        }
    }

    /**
     * Clears both caches together, as update does whenever the observed fan goes away or changes.
     */
    public void clearOpts() {
        Platform.getPreferences().putString(emailOptsKey, null);
        Platform.getPreferences().putString(pushOptsKey, null);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications from any other observable are ignored.
        if (observable == userObservable) {
            // A null notification means no fan is logged in: opts are cleared and the id is reset
            // to 0.
            if (o == null) {
                // no fan info: clear opts
                clearOpts();
                userId = 0;
            } else if (o instanceof FanInfo) {
                // Example: with id 42 cached, a notification for fan 42 keeps the opts, while fan
                // 57 clears them and the id becomes 57. From 0, any nonzero id clears them.
                if (userId != ((FanInfo) o).getID()) {
                    // different fan: clear opts
                    clearOpts();
                }
                userId = ((FanInfo) o).getID();
            }
        }
    }

    /**
     * Same pattern as the address requests: the callback is optional, and mThrowable chooses
     * onError over onSuccess.
     */
    public void removeStoredCard(final StoredCardCallback callback) {
        AsyncRequestTask<ErrorResponse> task = new AsyncRequestTask<ErrorResponse>() {

            @Override
            public ErrorResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.removeStoredCard().call();
            }

            @Override
            public void onPostExecute(ErrorResponse response) {
                if (callback != null) {
                    if (mThrowable != null) {
                        callback.onError(mThrowable);
                    } else {
                        callback.onSuccess(response);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
