/*
 * Starts wishlist syncs and turns their events into one promise for callers. performSync creates
 * the promise and asks WishlistSyncService to run the sync; the store built in getSyncMechanism
 * posts its events on the wishlist sync controller's event target, which this class observes, and
 * update settles and clears the promise from those events. While logged in, a sync is forced at
 * construction and on each bootstrap data delivery; a non-forced request within ten minutes of the
 * last finished sync is skipped, and logout wipes the preferences and the stored wishlist.
 * mSyncPromise is read and written only under mSyncPromiseLock.
 */
package com.mivevex.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.sync.event.CollectionSubsequentSyncCompleteEvent;
import com.mivevex.android.sync.event.WishlistSyncAlways;
import com.mivevex.android.sync.event.WishlistSyncErrored;
import com.mivevex.android.sync.event.WishlistSyncEvent;
import com.mivevex.android.sync.event.WishlistSyncFinished;
import com.mivevex.android.sync.event.WishlistSyncPageReceived;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.FanApiConfig;
import com.mivevex.tellato.wishlist.DefaultSyncSource;
import com.mivevex.tellato.wishlist.SyncMechanism;
import com.mivevex.tellato.wishlist.SyncSource;
import com.mivevex.tellato.wishlist.SyncStore;
import com.mivevex.generated.Controllers;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.ParamsModifier;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class WishlistSyncController implements Observer {
    /**
     * Ten minutes in milliseconds (600000); a non-forced sync within this time of the last
     * finished one is skipped.
     */
    private static final long WISHLIST_SYNC_INTERVAL = 10L * 60L * 1000L;

    private final SharedPreferences mPrefs;
    private final Observable mEventTarget;
    private SyncMechanism mCollectionSyncMechanism;
    private final BootstrapListener mBootstrapListener;
    private final Object mSyncPromiseLock = new Object();
    private Promise<Void> mSyncPromise;

    public WishlistSyncController() {
        // A preferences file of its own; clearing it on logout removes the last sync date, so the
        // next sync is not skipped.
        mPrefs = PlayerApplication.getInstance().getSharedPreferences("wishlist_sync_controller", Context.MODE_PRIVATE);

        mEventTarget = new WeakObservable("wishlistsync");

        mBootstrapListener = new BootstrapListener(this);

        Controllers.addObserver(this);
        LoginController.observable.addObserver(this);
        // Observes its own event target so the sync store's events reach update.
        mEventTarget.addObserver(this);

        if (LoginController.loggedIn()) {
            performSync(true);
        }
    }

    @Override
    public void update(Observable src, Object event) {
        if (event instanceof ControllersReadyEvent) {
            // The bootstrap listener is registered each time a Controllers ready event arrives,
            // rather than in the constructor.
            Controllers.bootstrap().registerListener(mBootstrapListener);
        }

        if (event instanceof LoggedOutEvent) {
            mPrefs.edit().clear().apply();
            // The table wipe runs on a background thread, while the preferences are cleared at
            // once.
            clearAsync();
        }

        if (event instanceof WishlistSyncEvent) {
            synchronized (mSyncPromiseLock) {
                if (event instanceof WishlistSyncFinished) {
                    // Recorded on every finished event, even when no caller holds a promise.
                    mPrefs.edit().putLong(PrefsKeys.WISHLIST_LAST_SYNC_DATE, System.currentTimeMillis()).apply();
                }
                if (mSyncPromise != null) {
                    if (event instanceof WishlistSyncErrored) {
                        if (!mSyncPromise.isResolved()) {
                            mSyncPromise.reject("Sync error", ((WishlistSyncErrored) event).getError());
                        }
                        mSyncPromise = null;
                    } else if (event instanceof WishlistSyncFinished) {
                        if (mSyncPromise != null) {
                            if (!mSyncPromise.isResolved()) {
                                mSyncPromise.resolve(null);
                            }
                        }
                        mSyncPromise = null;
                    } else if (event instanceof WishlistSyncPageReceived) {
                        // The first page resolves the waiter early, so callers can read data
                        // before the sync ends; any page event then clears the promise, so later
                        // page, finish and error events find none to settle.
                        if (((WishlistSyncPageReceived) event).getPageNumber() == 0) {
                            mSyncPromise.resolve(null);
                        }
                        mSyncPromise = null;
                    } else if (event instanceof WishlistSyncAlways) {
                        if (mSyncPromise != null) {
                            // Settles only a promise that is still pending, so an earlier
                            // rejection or resolution stands.
                            if (!mSyncPromise.isResolved() && !mSyncPromise.isRejected()) {
                                mSyncPromise.resolve(null);
                            }
                        }
                        mSyncPromise = null;
                    }
                }
            }
        }

        if (event instanceof CollectionSubsequentSyncCompleteEvent) {
            // Runs on the thread that posted the collection event.
            getPersistenceLayer().gcWishlist();
        }
    }

    SyncMechanism getSyncMechanism() {
        // Built once and cached, so later syncs reuse the same store and source.
        if (mCollectionSyncMechanism != null) {
            return mCollectionSyncMechanism;
        }

        SyncStore wishlistSyncStore = new WishlistSyncStore.Builder().build();
        // The source's requests have their params passed through FanApiConfig's impersonation
        // step.
        SyncSource wishlistSyncSource = new DefaultSyncSource(API.getInstance(), new ParamsModifier() {
            @Override
            public void onModifyParams(HttpRequest.Params params) {
                FanApiConfig.get().applyImpersonation(params);
            }
        });
        mCollectionSyncMechanism = new SyncMechanism(wishlistSyncSource, wishlistSyncStore);
        return mCollectionSyncMechanism;
    }

    SharedPreferences getPreferences() {
        return mPrefs;
    }

    public Observable getEventTarget() {
        return mEventTarget;
    }

    public long getLastSyncDate() {
        return mPrefs.getLong(PrefsKeys.WISHLIST_LAST_SYNC_DATE, -1);
    }

    WishlistPersistenceLayer getPersistenceLayer() {
        // Returns the shared SQLite singleton; the helper passed here matters only when the
        // singleton is first created.
        return SQLitePersistenceLayer.getInstance(Controllers.model().getHelper());
    }

    private void clearAsync() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getPersistenceLayer().clearWishlist();
            }
        });
    }

    public Promise<Void> performSync() {
        return performSync(false);
    }

    public Promise<Void> performSync(boolean forced) {
        synchronized (mSyncPromiseLock) {
            // A sync already in flight is joined: callers get the same promise, and forced does
            // not bypass this check.
            if (mSyncPromise != null) {
                return mSyncPromise;
            }

            // With no stored date, getLastSyncDate returns -1, so the difference exceeds the
            // interval; with the last sync 5 minutes ago, 300000 < 600000, so the call returns an
            // already resolved promise and starts no sync.
            if (!forced && System.currentTimeMillis() - getLastSyncDate() < WISHLIST_SYNC_INTERVAL) {
                BCLog.dataLog.d("Skipping wishlist sync, it has not been enough time since the last sync.");
                return new Promise<Void>().resolve(null);
            }

            mSyncPromise = new Promise<Void>();

            WishlistSyncService.startSync(PlayerApplication.getInstance());
            return mSyncPromise;
        }
    }

    /**
     * Requests a forced sync whenever bootstrap data for "server_info" arrives while logged in.
     */
    private static class BootstrapListener extends BootstrapController.Listener {

        private final WishlistSyncController mSync;

        BootstrapListener(WishlistSyncController root) {
            super("server_info");
            mSync = root;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONObject bootstrapData) {
            if (LoginController.loggedIn()) {
                mSync.performSync(true);
            }
            // Resolves true at once; the bootstrap does not wait for the sync to finish.
            return new Promise<Boolean>().resolve(true);
        }
    }
}
