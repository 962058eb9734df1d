/*
 * Coordinates collection syncs by handing out promises and settling them when sync events reach
 * update(). Initial and subsequent syncs start through CollectionSyncService. Each kind keeps at
 * most one pending promise, guarded by its own lock, and repeat callers share that promise.
 * Logging out clears the preferences and the local collection, a payment email change forces an
 * initial sync, and bootstrap newness data decides which kind of sync runs. Single-item updates
 * are deduplicated by key until each one finishes.
 */
package com.mivevex.android.sync;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.settings.event.PaymentEmailsChangedEvent;
import com.mivevex.android.sync.event.CollectionSubsequentSyncCompleteEvent;
import com.mivevex.android.sync.event.CollectionSubsequentSyncErrorEvent;
import com.mivevex.android.sync.event.CollectionSyncAlwaysEvent;
import com.mivevex.android.sync.event.CollectionSyncErrored;
import com.mivevex.android.sync.event.CollectionSyncEvent;
import com.mivevex.android.sync.event.CollectionSyncFinished;
import com.mivevex.android.sync.event.CollectionSyncPageReceived;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.FanApiConfig;
import com.mivevex.tellato.collection.DefaultSyncSource;
import com.mivevex.tellato.collection.SyncMechanism;
import com.mivevex.tellato.collection.SyncSource;
import com.mivevex.tellato.collection.SyncStore;
import com.mivevex.tellato.collection.SyncType;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.polling.data.CollectionNewness;
import com.mivevex.generated.Controllers;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.ParamsModifier;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Controls syncing of the fan's collection.
 *
 * An initial sync downloads the whole collection. After that, subsequent syncs are run at most
 * once every 5 minutes unless forced.
 */
public class CollectionSyncController implements Observer {

	/**
	 * Five minutes in milliseconds. An unforced subsequent sync that starts sooner than this after
	 * the previous start is skipped and gets an already-resolved promise.
	 */
	private static final long SUBSEQUENT_SYNC_MIN_SEPARATION = 300_000; // 5 minutes
	/**
	 * Returned by getLastSyncDate when no date is stored; performSubsequentCollectionSync takes it
	 * as a sign that an initial sync is needed.
	 */
	public static final long NEVER_SYNCED = -1;

	private SyncMechanism mCollectionSyncMechanism;
	/**
	 * Null when no initial sync is pending. After the first page arrives it is resolved but stays
	 * set until a finish, error or always event, so calls made in that window get the resolved
	 * promise and start no second sync.
	 */
	private Promise<Void> mInitialSyncPromise;
	private Promise<Void> mSubsequentSyncPromise;

	/**
	 * Starts at zero, so the first timing check sees a very large gap and goes ahead. It lives
	 * only in memory.
	 */
	private long mLastSubsequentSyncMillis;
	/**
	 * Holds the in-flight item update for each type-and-id key, so duplicate requests share it.
	 */
	private Map<String, Promise<Void>> mUpdateItemRequests = new HashMap<>(15);

	private final Object mInitialSyncPromiseLock = new Object();
	private final Object mSubsequentSyncPromiseLock = new Object();
	/**
	 * Read for the collection token and the last sync date, and cleared on logout.
	 */
	private final SharedPreferences mPrefs =
			PlayerApplication.getInstance().getSharedPreferences("collection_sync_controller", 0);
	private final Observable mEventTarget = new WeakObservable("sync");
	private final BootstrapListener mBootstrapListener = new BootstrapListener(this);

	public CollectionSyncController() {
		Controllers.addObserver(this);
		LoginController.observable.addObserver(this);
		// Observes its own event target so that sync events posted there drive the promise
		// handling in update().
		mEventTarget.addObserver(this);
		Controllers.bio().observable.addObserver(this);

		// When the user is logged in but no collection token is stored, an initial sync starts at
		// construction.
		if (LoginController.loggedIn() && getCollectionToken() == null) {
			performInitialCollectionSync();
		}
	}

	@Override
	public void update(Observable src, Object event) {
		if (event instanceof ControllersReadyEvent) {
			Controllers.bootstrap().registerListener(mBootstrapListener);
		}

		if (event instanceof LoggedOutEvent) {
			// Removing the token and sync date means the next check finds no token; the local
			// collection is then wiped in the background.
			mPrefs.edit().clear().apply();
			clearAsync();
		}

		if (event instanceof PaymentEmailsChangedEvent) {
			performInitialCollectionSync();
		}

		if (event instanceof CollectionSyncEvent) {
			final CollectionSyncEvent cse = (CollectionSyncEvent)event;
			synchronized (mInitialSyncPromiseLock) {
				// Only initial-type events touch the initial promise. A promise already settled by
				// the first page is not settled again, but its reference is still cleared on
				// finish or error.
				if (cse.getType() == SyncType.INITIAL && mInitialSyncPromise != null) {
					if (event instanceof CollectionSyncErrored) {
						if (!mInitialSyncPromise.isResolved() && !mInitialSyncPromise.isRejected()) {
							mInitialSyncPromise.reject("Sync error", ((CollectionSyncErrored)event).getError());
						}
						mInitialSyncPromise = null;
					} else if (event instanceof CollectionSyncFinished) {
						if (!mInitialSyncPromise.isResolved() && !mInitialSyncPromise.isRejected()) {
							mInitialSyncPromise.resolve(null);
						}
						mInitialSyncPromise = null;
					} else if (event instanceof CollectionSyncPageReceived) {
						Controllers.collection().setHasCollectionItems(true);

						// pre-emptive resolve after we get the first page.
						if (((CollectionSyncPageReceived) event).getPageNumber() == 0) {
							mInitialSyncPromise.resolve(null);
						}
					}
				}
			}
		}

		if (event instanceof CollectionSubsequentSyncCompleteEvent) {
			synchronized (mSubsequentSyncPromiseLock) {
				if (mSubsequentSyncPromise != null) {
					// Clearing the reference lets the next call start a new subsequent sync.
					mSubsequentSyncPromise.resolve(null);
				}
				mSubsequentSyncPromise = null;
			}
		}

		if (event instanceof CollectionSubsequentSyncErrorEvent) {
			synchronized (mSubsequentSyncPromiseLock) {
				if (mSubsequentSyncPromise != null) {
					mSubsequentSyncPromise.reject("Error during subsequent sync.", ((CollectionSubsequentSyncErrorEvent) event).getError());
				}
				mSubsequentSyncPromise = null;
			}
		}

		// Acts as a fallback that resolves and clears any promise still unsettled. A promise
		// already resolved by the first page is left in place.
		if (event instanceof CollectionSyncAlwaysEvent) {
			synchronized (mSubsequentSyncPromiseLock) {
				if (mSubsequentSyncPromise != null
						&& !mSubsequentSyncPromise.isResolved()
						&& !mSubsequentSyncPromise.isRejected()) {
					mSubsequentSyncPromise.resolve(null);
					mSubsequentSyncPromise = null;
				}
			}

			synchronized (mInitialSyncPromiseLock) {
				if (mInitialSyncPromise != null
						&& !mInitialSyncPromise.isResolved()
						&& !mInitialSyncPromise.isRejected()) {
					mInitialSyncPromise.resolve(null);
					mInitialSyncPromise = null;
				}
			}
		}
	}

	/**
	 * Built lazily on first use and reused after that; the source applies impersonation settings
	 * to the params of the requests it sends.
	 */
	SyncMechanism getCollectionSyncMechanism() {
		if (mCollectionSyncMechanism != null) {
			return mCollectionSyncMechanism;
		}

		SyncStore store = new CollectionSyncStore.Builder().build();
		SyncSource source = new DefaultSyncSource(API.getInstance(), new ParamsModifier() {
			@Override
			public void onModifyParams(HttpRequest.Params params) {
				FanApiConfig.get().applyImpersonation(params);
			}
		});
		mCollectionSyncMechanism = new SyncMechanism(source, store);

		return mCollectionSyncMechanism;
	}

	SharedPreferences getPreferences() {
		return mPrefs;
	}

	/**
	 * Observe this to know when the sync is done.
	 * @return Observable that will send CollectionSyncEvents when sync starts and finishes.
	 */
	public Observable getEventTarget() {
		return mEventTarget;
	}

	/**
	 * @return -1 if there has been no sync. Epoch time ("milliseconds since Jan 1 1970") at which the last collection sync was executed.
	 */
	public long getLastSyncDate() {
		return mPrefs.getLong("collection_last_sync_date", NEVER_SYNCED);
	}

	/**
	 * @return the stored CollectionToken, or null if none is stored.
	 */
	@Nullable
	public CollectionToken getCollectionToken() {
		// contains is checked first so that an absent key yields null instead of a token wrapping
		// null.
		return mPrefs.contains("collection_token") ? new CollectionToken(mPrefs.getString("collection_token", null)) : null;
	}

	CollectionPersistenceLayer getCollectionPersistenceLayer() {
		return SQLitePersistenceLayer.getInstance(Controllers.model().getHelper());
	}

	private void clearAsync() {
		// Runs on AsyncTask's background executor, so the clear may finish after update() returns.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				getCollectionPersistenceLayer().clearCollection();
			}
		});
	}

	/**
	 * Starts a CollectionSyncService to download the entire record of this fan's collection over the network.
	 * Listen for the promise's resolution if you want to block
	 * until it finishes.
	 *
	 * @return the promise that will be resolved when the sync finishes.
	 */
	public Promise<Void> performInitialCollectionSync() {
		synchronized (mInitialSyncPromiseLock) {
			if (mInitialSyncPromise != null) {
				return mInitialSyncPromise;
			} else {
				mInitialSyncPromise = new Promise<>();
				CollectionSyncService.startInitialSync(PlayerApplication.getInstance());
				return mInitialSyncPromise;
			}
		}
	}

	/**
	 * Starts a CollectionSyncService to download a portion of this fan's collection over the network if that has not been done recently.
	 *
	 * Listen for the promise's resolution if you want to block until it finishes.
	 *
	 * @return the promise that will be resolved when the sync finishes. This promise will be resolved even if the sync immediately returns.
	 */
	public Promise<Void> performSubsequentCollectionSync() {
		return performSubsequentCollectionSync(false);
	}

	public Promise<Void> performSubsequentCollectionSync(boolean ignoreTimeSinceVisit) {
		synchronized (mSubsequentSyncPromiseLock) {
			if (mSubsequentSyncPromise != null) {
				return mSubsequentSyncPromise;
			}
		}

		// With no recorded sync date, the call starts or joins an initial sync instead.
		if (getLastSyncDate() == NEVER_SYNCED) {
			return performInitialCollectionSync();
		}

		// Example: a previous start at 1,000,000 ms and now at 1,200,000 ms gives 200,000 <
		// 300,000, so the sync is skipped. ignoreTimeSinceVisit bypasses this check.
		if (!ignoreTimeSinceVisit && System.currentTimeMillis() - mLastSubsequentSyncMillis < SUBSEQUENT_SYNC_MIN_SEPARATION) {
			BCLog.dataLog.d("Skipping subsequent collection sync since it hasn't been long enough since the last one.");
			return new Promise<Void>().resolve(null);
		}

		// Recorded at the start, not the finish, so the five-minute gap counts from when the last
		// sync began.
		mLastSubsequentSyncMillis = System.currentTimeMillis();

		Promise<Void> promise;
		synchronized (mSubsequentSyncPromiseLock) {
			// Checked again inside the lock because another thread may have started a sync since
			// the first check.
			if (mSubsequentSyncPromise != null) {
				return mSubsequentSyncPromise;
			}
			mSubsequentSyncPromise = new Promise<>();
			CollectionSyncService.startSubsequentSync(PlayerApplication.getInstance());
			promise = mSubsequentSyncPromise;
		}
		return promise;
	}

	public void handleCollectionNewness(@Nullable CollectionNewness newness) {
		if(newness != null) {
			// A required resync restarts the full download. Plain newness runs a subsequent sync
			// regardless of the five-minute gap.
			if (newness.isResyncRequired()) {
				performInitialCollectionSync();
			} else if (newness.hasAnyNewness()) {
				performSubsequentCollectionSync(true);
			}
		}
	}

	/**
	 * Perform an individual item sync. Subsequent duplicate requests will incur no network traffic.
	 */
	public Promise<Void> updateItem(final char talreviaType, final long talreviaId) {
		// For example, type 'a' with id 42 gives the key "a42".
		final String key = String.format(Locale.ENGLISH, "%s%d", talreviaType, talreviaId);
		if (mUpdateItemRequests.containsKey(key)) {
			return mUpdateItemRequests.get(key);
		} else {
			final Promise<Void> promise = Promise.of(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					getCollectionSyncMechanism().updateItem(talreviaType, talreviaId);
					return null;
				}
			});

			// Duplicate callers get the stored raw promise. The first caller gets the chained
			// promise, which removes the key once the update finishes so that later requests fetch
			// again.
			mUpdateItemRequests.put(key, promise);
			return promise.always(new Promise.AlwaysListener() {
				@Override
				public void onFinished() {
					mUpdateItemRequests.remove(key);
				}
			});
		}
	}

	private static class BootstrapListener extends BootstrapController.Listener {
		private final CollectionSyncController mSync;

		BootstrapListener(CollectionSyncController sync) {
			// Subscribes to the collection_newness bootstrap key. The parsed newness may be null,
			// which handleCollectionNewness ignores.
			super("collection_newness");
			mSync = sync;
		}

		@Override
		public Promise<Boolean> onBootstrapDataReceived(JSONObject json) {
			mSync.handleCollectionNewness(CollectionNewness.parse(json));
			// Always reports the data as handled, whether or not a sync was started.
			return new Promise<Boolean>().resolve(true);
		}
	}

}
