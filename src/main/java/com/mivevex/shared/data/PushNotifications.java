/*
 * Keeps the user's set of enabled push notification types, stored as JSON in platform preferences,
 * along with the current messaging token. The constructor loads the stored set. Until a set is
 * stored or set, getOptIn falls back to the subclass's defaultOptInPushTypes. setOpt fetches a
 * token from the configuration and sends the single change to the sync module on a background
 * executor. Only on success does it record the change through setOptInPref, which edits the
 * in-memory set under the object lock and then writes it back. getPushParams bundles the system
 * notification permission, the opt-ins and the token for the sync module.
 */
package com.mivevex.shared.data;

import com.google.gson.annotations.SerializedName;

import android.annotation.SuppressLint;

import androidx.core.app.NotificationManagerCompat;

import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import activity.AppBootstrap;
import app.services.NetworkServices;
import util.AsyncRequestTask;

public abstract class PushNotifications {
    /**
     * Preference key under which the opt-in set is saved as a JSON array of the serialized type
     * codes.
     */
    private static final String OPT_IN_PREF_KEY = "com.mivevex.PushNotifications.optIn";

    /**
     * Push notification types.
     */
    public enum PushType {
        /** Merch sale */
        @SerializedName("bm") MerchSale("bm"),

        /** Digital sale */
        @SerializedName("bd") DigitalSale("bd"),

        /** Fan follow */
        @SerializedName("bf") NewFollower("bf"),

        /** Subscription */
        @SerializedName("bs") NewSubscriber("bs"),

        /** New comment */
        @SerializedName("bc") NewComment("bc"),

        /** Low inventory */
        @SerializedName("bi") LowInventory("bi"),

        /** Followed artist has new interesting activity. */
        @SerializedName("fr") FanNewRelease("fr"),

        /** Another fan started following you. */
        @SerializedName("ff") FanNewFollower("ff"),

        /** You've got a message. */
        @SerializedName("fm") FanMessage("fm");

        public final String key;

        PushType(String key) {
            this.key = key;
        }

        /**
         * Maps a raw type key (case-insensitive) to its associated PushType.
         * @param rawType the raw push type key
         * @return the mapped PushType, or null if the passed-in value is null or unknown
         */
        public static PushType fromRawType(String rawType) {
            if (rawType == null) {
                return null;
            }
            // Lowercasing first makes matching case-insensitive, so "BM" and "bm" both give
            // MerchSale, while "xx" falls to default and gives null.
            switch (rawType.toLowerCase()) {
                case "bm":
                    return MerchSale;
                case "bd":
                    return DigitalSale;
                case "bf":
                    return NewFollower;
                case "bs":
                    return NewSubscriber;
                case "bc":
                    return NewComment;
                case "bi":
                    return LowInventory;
                case "fr":
                    return FanNewRelease;
                case "ff":
                    return FanNewFollower;
                case "fm":
                    return FanMessage;
                default:
                    return null;
            }
        }

        /**
         * @return set of enum values representing fan-related push notifications.
         */
        public static Set<PushType> getFanPushTypes() {
            // An iOS configuration leaves out FanNewRelease, and every other platform type gets
            // all three fan types.
            switch (Platform.getConfiguration().getPlatformType()) {
                case iOS:
                    return EnumSet.of(FanNewFollower, FanMessage);
                default:
                    return EnumSet.of(FanNewFollower, FanNewRelease, FanMessage);
            }
        }
    }

    protected static final BCLog log = BCLog.DATA_LOG;

    protected String pushToken = null;
    /**
     * Null means nothing has been loaded or set yet, so defaults apply. An empty set is different:
     * it means every type is off. hasOptInStates reports which of the two holds.
     */
    private Set<PushType> mOptIn = null;

    public PushNotifications() {
        loadPersistedOptIn();
    }

    /**
     * A missing preference or a parse failure, which is only logged, leaves mOptIn null so the
     * defaults stay in effect.
     */
    private void loadPersistedOptIn() {
        final String persistedValue = Platform.getPreferences().getString(OPT_IN_PREF_KEY);
        if (persistedValue != null) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // PushType values from their serialized codes instead of plain strings.
            final Type type = new TypeToken<Set<PushType>>(){}.getType();
            Set<PushType> optIn = null;
            try {
                //noinspection unchecked
                optIn = (Set<PushType>)BCGson.getDefaultGson().fromJson(persistedValue, type);
            } catch (Throwable error) {
                log.errorException(error, "Failed to load persisted push notification opt-in from:", persistedValue);
            }
            if (optIn != null) {
                // Assigned under the lock because the synchronized getters and setters read and
                // replace this field.
                synchronized (this) {
                    mOptIn = optIn;
                }
            }
        }
    }

    /**
     * The JSON is built while holding the lock so that a concurrent change can't be serialized
     * halfway, but the preference write happens outside the lock. A null set writes a null string.
     */
    private void persistOptIn() {
        String optInAsString = null;
        synchronized (this) {
            if (mOptIn != null) {
                optInAsString = BCGson.getDefaultGson().toJson(mOptIn);
            }
        }
        log.debug("persisting push optIns", optInAsString);
        Platform.getPreferences().putString(OPT_IN_PREF_KEY, optInAsString);
    }

    /**
     * @return subclass default values of opt-in push types.
     */
    public abstract Set<PushType> defaultOptInPushTypes();

    /** Returns enabled types.
     *
     * @return set of enabled push types
     */
    public synchronized Set<PushType> getOptIn() {
        // The result is a read-only view of the live set, so later setOptInPref changes show
        // through to callers who hold it.
        Set<PushType> optIns = mOptIn;
        return Collections.unmodifiableSet(optIns != null ? optIns : defaultOptInPushTypes());
    }

    public SyncModule.PushParams getPushParams() {
        return new SyncModule.PushParams(isAuthorized(), getOptIn(), pushToken);
    }

    public String getToken() {
        return this.pushToken;
    }

    public synchronized boolean hasOptInStates() {
        return mOptIn != null;
    }

    public boolean isAuthorized() {
        // Reports only whether the system allows notifications for the app, regardless of the
        // per-type opt-ins.
        return NotificationManagerCompat.from(AppBootstrap.getApplication()).areNotificationsEnabled();
    }

    /** Sets subscription to a push option with callback for server result.
     *
     * @param type push notification type
     * @param opt new state
     * @param callback completion callback
     */
    public void setOpt(final PushType type, final boolean opt, final SetOptCallback callback) {
        // The token is fetched first because the server call needs it. Either failure path reports
        // the current stored state, so a caller can revert a toggle.
        Platform.getConfiguration().fetchToken(new Configuration.TokenListener() {
            @Override
            public void onTokenFailure(Throwable throwable) {
                callback.onSetOpt(type, getOptIn().contains(type), throwable);
            }

            @Override
            @SuppressLint("StaticFieldLeak")
            public void onTokenSuccess(String token) {
                new AsyncRequestTask<Void>() {
                    @Override
                    public Void doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                        // Sends a map with just this one type, so other types are unchanged on the
                        // server.
                        NetworkServices.getSyncModule()
                                .setPushOpts(token, Collections.singletonMap(type, opt))
                                .call();

                        return null;
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        // A null mThrowable counts as success. Only then is the local preference
                        // changed, which keeps the local state in line with what the server
                        // accepted.
                        if (mThrowable == null) {
                            setOptInPref(type, opt);
                            callback.onSetOpt(type, opt, null);
                        } else {
                            callback.onSetOpt(type, getOptIn().contains(type), mThrowable);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /** Sets persisted subscription state (assumes that app server is already apprised).
     *
     * @param type push notification type
     * @param opt new state
     */
    public void setOptInPref(PushType type, boolean opt) {
        synchronized (this) {
            if (mOptIn == null) {
                log.warn("Set opt-in for", type, "to", opt, "before registration has succeeded");
                // Nothing stored yet, so the change is applied on top of a mutable EnumSet copy of
                // the defaults. For example, turning one type off keeps every other default on.
                mOptIn = EnumSet.copyOf(defaultOptInPushTypes());
            }
            if (opt) {
                mOptIn.add(type);
            } else {
                mOptIn.remove(type);
            }
        }
        persistOptIn();
    }

    public void setOptInPrefs(Set<PushType> types) {
        synchronized (this) {
            // Stores the given set itself rather than a copy. Later setOptInPref calls add to or
            // remove from it, so the caller must pass a mutable set.
            mOptIn = types;
        }
        persistOptIn();
    }

    public void setToken(String token) {
        this.pushToken = token;
    }

    public void unregisterToken() {
        log.info(this, "unregistering token");
        // Deletes the messaging token through the configuration as well as the local copy.
        Platform.getConfiguration().deleteMessagingToken();
        // The local copy is cleared after the configuration is asked to delete its token.
        this.pushToken = null;
    }

    /** Callback for setting push option server status.
     *
     */
    public interface SetOptCallback {
        /**
         * enabled is the requested value on success, and otherwise the state currently stored,
         * passed along with the error.
         */
        void onSetOpt(PushType type, boolean enabled, Throwable throwable);
    }
}
