package com.mivevex.android.root;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import androidx.collection.ArrayMap;

import com.mivevex.android.util.Promise;
import app.sync.SyncController;
import api.Apis;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.shared.util.WeakObservable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the bootstrap response, hands each registered key's value to its listeners, then posts a
 * completion or error event on observable.
 */
public class BootstrapController implements BootstrapControllerInterface, SyncController.BootstrapCallback {

    /* Implement these in any class which requires bootstrap data value(s) */
    public abstract static class Listener {

        /**
         * The attribute is the top-level response key this listener receives; registerListener
         * groups listeners by it.
         */
        public Listener(@NonNull String jsonAttribute) {
            mAttribute = jsonAttribute;
        }

        public String getJsonAttribute() {
            return mAttribute;
        }

        /**
         * Both defaults resolve true at once, so a subclass overrides only the overload matching
         * its key's JSON shape.
         */
        public Promise<Boolean> onBootstrapDataReceived(JSONObject attributeObj) {
            return new Promise<Boolean>().resolve(true);
        }

        public Promise<Boolean> onBootstrapDataReceived(JSONArray attributeArr) {
            return new Promise<Boolean>().resolve(true);
        }

        private final String mAttribute;
    }

    /* Implement this in any class which takes the whole bootstrap response */
    public interface BootstrapListener {
        Promise<Boolean> onBootstrap(BootstrapResponse response);
    }

    // promise listeners can use to find out when the listeners have completed executed and finished their processing
    private Promise.AllPromise<Boolean> mListenersPromise = new Promise.AllPromise<>();

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({BOOTSTRAP_KEY_BANNERS, BOOTSTRAP_KEY_COLLECTION, BOOTSTRAP_KEY_COLLECTION_NEWNESS, BOOTSTRAP_KEY_EMAIL_NOTIFICATION_OPTS,
            BOOTSTRAP_KEY_FAN_INFO, BOOTSTRAP_KEY_FEED, BOOTSTRAP_KEY_PUSH_NOTIFICATION_OPTS, BOOTSTRAP_KEY_RADIO, BOOTSTRAP_KEY_SEARCH, BOOTSTRAP_KEY_SERVER_INFO})
    public @interface BootstrapKey {
    }

    private static final BCLog log = BCLog.DATA_LOG;

    public final WeakObservable observable = new WeakObservable("bootstrap controller");

    @Override
    public Promise<Void> prime(String usernameOrEmail) {
        return Apis.getBootstrapApi().prime(usernameOrEmail);
    }

    @Override
    public Promise<Void> fetchBootstrapData() {
        synchronized (mBootstrapRequestLock) {
            if (mBootstrapRequest != null) {
                return mBootstrapRequest;
            }

        // transform the promise to a void to ensure that we're not exposing our listeners (or some object being resolved to the listeners)
        mBootstrapRequest = Apis.getBootstrapApi().bootstrapData().then(new Promise.Chainer<JSONObject, List<Boolean>>() {
            @Override
            public Promise<List<Boolean>> chain(JSONObject bootstrap) {
                // the bootstrap is complete, reset our run state so a new request can be fired
                synchronized (mBootstrapRequestLock) {
                    mBootstrapRequest = null;
                }

                // we have a full bootstrap response, set the relevant variables
                mBoostrapLoaded.set(true);

                // distribute the response to the registered listeners
                notifyListeners(bootstrap);

                // let all observers know the bootstrap is complete
                observable.notifyObservers(new BootstrapCompleteEvent());

                // wait for the listener promises to complete
                return getListenersCompletionPromise();
            }
        }).addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String message, Throwable err) {
                // the bootstrap failed, reset our run state so a new request can be fired
                synchronized (mBootstrapRequestLock) {
                    mBootstrapRequest = null;
                }
                // Error observers get the message and cause; listeners are not called and
                // mListenersPromise keeps its previous value.
                observable.notifyObservers(new BootstrapErrorEvent(message, err));
            }
        }).map(new Promise.Transformer<List<Boolean>, Void>() {
            @Override
            public Void transform(List<Boolean> listeners) {
                // Listener results are dropped, so callers learn only success or failure.
                return null;
            }
        });
        return mBootstrapRequest;
        }
    }

    /**
     * The bootstrap that SyncController runs (at the start and after sign-in) reaches the
     * listeners and observers as a fetched one does.
     */
    @Override
    public void onBootstrapped(BootstrapResponse response, Throwable throwable) {
        if (response == null) {
            observable.notifyObservers(new BootstrapErrorEvent(String.valueOf(throwable), throwable));
            return;
        }
        mBoostrapLoaded.set(true);
        try {
            notifyListeners(new JSONObject(BCGson.getCustomGson().toJson(response)));
        } catch (JSONException e) {
            BCLog.DATA_LOG.errorException(e, "Invalid bootstrap response");
        }
        observable.notifyObservers(new BootstrapCompleteEvent());
    }

    /**
     * Replaced on every successful fetch; a reference kept from an earlier fetch does not track
     * the new listeners.
     */
    public Promise.AllPromise<Boolean> getListenersCompletionPromise() {
        return mListenersPromise;
    }

    @Override
    public boolean finishedSyncing() {
        // Same flag as hasBeenFetched; there is no separate sync state.
        return hasBeenFetched();
    }

    @Override
    public boolean hasBeenFetched() {
        return mBoostrapLoaded.get();
    }

    @Override
    public void setHasBeenFetched(boolean fetched) {
        mBoostrapLoaded.set(fetched);
    }

    private void notifyListeners(JSONObject bootstrap) {
        BootstrapController.log.debug("Bootstrap: notifying listeners.");
        synchronized (mListenersLock) {
            List<Promise<Boolean>> bootstrapPromises = new LinkedList<>();

            // A key missing from the response gives null, which is not a JSONObject, so it reaches
            // the JSONArray overload as null.
            for (@BootstrapKey String key : mListeners.keySet()) {
                Object bootstrapData = bootstrap.opt(key);

                List<WeakReference<Listener>> listenerList = mListeners.get(key);

                try {
                    // Any other value, such as a string or number, fails the JSONArray cast.
                    final boolean isJSONObject = bootstrapData instanceof JSONObject;
                    for (WeakReference<Listener> listenerRef : listenerList) {
                        Listener listener = listenerRef.get();
                        if (listener != null) {
                            if (isJSONObject) {
                                bootstrapPromises.add(listener.onBootstrapDataReceived((JSONObject) bootstrapData));
                            } else {
                                bootstrapPromises.add(listener.onBootstrapDataReceived((JSONArray) bootstrapData));
                            }
                        }
                    }
                } catch (ClassCastException cce) {
                    // A cast failure skips the remaining listeners for this key only; other keys
                    // are still delivered.
                    BCLog.DATA_LOG.errorException(cce, "Invalid data type at key: " + key + ": " + bootstrapData.getClass().getSimpleName());
                }
            }

            // Listeners of the whole response get it parsed once; one that fails to parse reaches
            // them as null.
            if (!mBootstrapListeners.isEmpty()) {
                BootstrapResponse response = null;
                try {
                    response = BCGson.getCustomGson().fromJson(bootstrap.toString(), BootstrapResponse.class);
                    if (response != null) {
                        response.postProcess();
                    }
                } catch (RuntimeException e) {
                    BCLog.DATA_LOG.errorException(e, "Invalid bootstrap response");
                }
                for (WeakReference<BootstrapListener> listenerRef : mBootstrapListeners) {
                    BootstrapListener listener = listenerRef.get();
                    if (listener != null) {
                        bootstrapPromises.add(listener.onBootstrap(response));
                    }
                }
            }

            // Covers only listeners that were still reachable during this pass.
            mListenersPromise = new Promise.AllPromise<>(bootstrapPromises);
        }
        BootstrapController.log.debug("Bootstrap: listener notification complete..");
    }

    @Override
    public void registerListener(Listener listener) {
        synchronized (mListenersLock) {
            List<WeakReference<Listener>> attrListeners;

            // The same listener registered twice is stored twice and notified twice.
            if (!mListeners.containsKey(listener.getJsonAttribute())) {
                // no listeners of this type exist yet
                attrListeners = new ArrayList<>(2);
                mListeners.put(listener.getJsonAttribute(), attrListeners);
            } else {
                attrListeners = mListeners.get(listener.getJsonAttribute());
            }

            // Held weakly so registration does not keep a listener alive; collected entries stay
            // in the list and are skipped when notifying.
            attrListeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Held weakly, like the keyed listeners.
     */
    public void addBootstrapListener(BootstrapListener listener) {
        synchronized (mListenersLock) {
            mBootstrapListeners.add(new WeakReference<>(listener));
        }
    }

    private Promise<Void> mBootstrapRequest;
    /**
     * Guards mListeners and the replacement of mListenersPromise.
     */
    private final Object mListenersLock = new Object();
    private final ArrayMap<String, List<WeakReference<Listener>>> mListeners = new ArrayMap<>(); // not thread safe
    private final List<WeakReference<BootstrapListener>> mBootstrapListeners = new ArrayList<>(8);
    private final Object mBootstrapRequestLock = new Object();
    /**
     * Becomes true only on a successful fetch or through setHasBeenFetched; an error leaves it
     * unchanged.
     */
    private final AtomicBoolean mBoostrapLoaded = new AtomicBoolean(false);
}
