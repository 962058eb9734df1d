/*
 * Coordinates app data sync: a one-off bootstrap request, then a repeating newness poll, both run
 * on a single-thread scheduled executor with their results applied through the platform
 * dispatcher. scheduledTask holds whichever task is pending, and lastSyncDate is set while a
 * bootstrap or poll is in flight, which restartSyncIfIdle checks. After sign-in, startSync runs
 * full collection, wishlist and playlist syncs and tracks them in pendingStages, reporting once
 * through the fan-data callback when all succeed or the first fails. As the login session listener
 * it clears the stores on logout or revocation and starts a new bootstrap.
 */
package app.sync;

import app.collection.state.CollectionSyncController;
import app.download.HttpRequest;
import app.image.ImagePrecacher;
import app.playlist.PlaylistSyncController;
import app.radio2.RadioController;
import app.settings2.SettingsRepository;
import app.session.SessionStore;
import app.user.FanSession;
import app.wishlist.WishlistSyncController;
import app.band2.BandFollowController;
import discover.DiscoverController2;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.settings.data.PrecannedBanner;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.sync.data.CollectionHead;
import com.mivevex.tellato.sync.data.CollectionNewness;
import com.mivevex.tellato.sync.data.NewnessResponse;
import com.mivevex.tellato.sync.data.SearchDiscoverData;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.tellato.sync.data.SocialNewCounts;
import com.mivevex.tellato.sync.data.TopTokens;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import util.AsyncRequestTask;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SyncController implements Login.LoginSessionListener, CollectionSyncController.FullSyncCallback, WishlistSyncController.FullSyncCallback, PlaylistSyncController.SyncCallback {
	public static final BCLog LOG = BCLog.DATA_LOG;

	public static SyncController INSTANCE = new SyncController();

	public static SyncController getInstance() {
		return INSTANCE;
	}

	/**
	 * Set true on the dispatcher once a bootstrap response is handled, and false on bootstrap
	 * failure, session clear or token refresh; scheduleBootstrapOrSync uses it to choose bootstrap
	 * or polling, and stopRepeatedSync cancels only while it is true.
	 */
	public boolean syncRunning = false;
	/**
	 * One thread means a bootstrap and a scheduled poll on this executor never run at the same
	 * time.
	 */
	public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	public final ImagePrecacher primaryCache = new ImagePrecacher(false);
	public final ImagePrecacher secondaryCache = new ImagePrecacher(false);
	public FanDataCallback fanDataCallback;
	public enum SyncStage {
		INITIAL_COLLECTION, INITIAL_WISHLIST, PROFILE_IMAGES, INITIAL_ART, INITIAL_PLAYLIST
	}
	public final int initialStageCount = 14;
	/**
	 * Created by startSync; stages are removed as their callbacks arrive, and an empty set means
	 * the fan data load finished.
	 */
	public EnumSet<SyncStage> pendingStages;

	public static int NOT_SET = -1;

	// minutes between repeated syncs, shorter in development builds
	public static final int REPEAT_DELAY_MINUTES = Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT ? 1 : 10;

	/**
	 * Written on the executor thread when a task starts and cleared on the dispatcher; volatile so
	 * restartSyncIfIdle sees the latest value from either thread.
	 */
	public volatile Date lastSyncDate;
	public ScheduledFuture scheduledTask;
	public BootstrapCallback bootstrapCallback;
	public SyncListener syncListener;

	public final WeakObservable syncObservable = new WeakObservable("SyncController.syncObservable");

	public void fetchServerInfo(final ServerInfoCallback callback) {
		new AsyncRequestTask<ServerInfo>() {
			@Override
			public ServerInfo doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
				return SyncApi.getInstance().fetchServerInfo().call();
			}

			@Override
			public void onPostExecute(ServerInfo result) {
				// Server info is applied only on success with a body; the callback hears of any
				// error either way and never receives the result object.
				if (mThrowable == null && result != null) {
					ServerInfo.update(result);
				}
				if (callback != null) {
					callback.onServerInfoResult(mThrowable);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Each of the three sync callbacks maps to one stage: playlist here, then wishlist and
	 * collection below.
	 */
	@Override
	public void onResult(Throwable throwable) {
		onStageFinished(SyncStage.INITIAL_PLAYLIST, throwable);
	}

	@Override
	public void onFullSyncResult(Throwable throwable) {
		onStageFinished(SyncStage.INITIAL_WISHLIST, throwable);
	}

	@Override
	public void onError(Throwable throwable) {
		onStageFinished(SyncStage.INITIAL_COLLECTION, throwable);
	}

	public final void onStageFinished(SyncStage stage, Throwable throwable) {
		// remove returns false for a stage that is not pending, so a repeated callback, or one
		// after a failure cleared the set, does nothing. The first error clears every stage and is
		// reported; otherwise null is reported only when the last stage goes. Example: from
		// {COLLECTION, WISHLIST, PLAYLIST}, wishlist and playlist succeed, then collection empties
		// the set and the callback gets null.
		if (pendingStages.remove(stage)) {
			if (throwable != null) {
				LOG.error("Failed to load fan data (" + stage.toString() + ") " + throwable.getLocalizedMessage());
				pendingStages.clear();
				if (fanDataCallback != null) {
					Platform.getDispatcher().post(new Runnable() {
						public void run() {
							// Checked again on the dispatcher and nulled after the call, so the
							// callback runs at most once even if several posts are queued.
							if (fanDataCallback != null) {
								fanDataCallback.onFanDataLoaded(throwable);
								fanDataCallback = null;
							}
						}
					});
				}
			} else if (pendingStages.isEmpty() && fanDataCallback != null) {
				Platform.getDispatcher().post(new Runnable() {
					public void run() {
						if (fanDataCallback != null) {
							fanDataCallback.onFanDataLoaded(null);
							fanDataCallback = null;
						}
					}
				});
			}
		}
	}

	public void cancelScheduledSync() {
		stopRepeatedSync();
	}

	public void setBootstrapCallback(BootstrapCallback callback) {
		bootstrapCallback = callback;
	}

	public void setSyncListener(SyncListener syncListener) {
		this.syncListener = syncListener;
	}

	/**
	 * Schedules a one-off bootstrap, or the repeated sync once bootstrap has run.
	 */
	public synchronized void scheduleBootstrap() {
		scheduleBootstrapOrSync(false);
	}

	/**
	 * With repeat true (after sign-in), the full collection, wishlist and playlist sync runs in
	 * place of the follow-up updates.
	 */
	public class BootstrapTask implements Runnable {
		public final boolean repeat;

		public BootstrapTask(boolean repeat) {
			this.repeat = repeat;
		}

		@Override
		public void run() {
			LOG.debug("BootstrapRunnable.run: begin, calling getPushNotificationToken");

			// A push token is fetched only for logged-in users; in both token outcomes doBootstrap
			// is handed to AsyncTask.execute rather than run inside the listener, since it makes a
			// blocking network call.
			if (Login.getInstance().isLoggedIn()) {
				Platform.getConfiguration().fetchToken(new Configuration.TokenListener() {
					@Override
					public void onTokenSuccess(final String token) {
						LOG.debug("BootstrapRunnable.run: got push token");
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								LOG.debug("BootstrapRunnable.run: doBootstrap w/ push token");
								// the token is stored before the bootstrap request is made
								SessionStore.getInstance().setToken(token);
								doBootstrap(token);
							}
						});
					}

					@Override
					public void onTokenFailure(final Throwable throwable) {
						// continue without push token
						LOG.errorException(throwable, "BootstrapRunnable.run: push token failure, continuing");
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								LOG.errorException(throwable, "BootstrapRunnable.run: doBootstrap w/o push token");
								doBootstrap(null);
							}
						});
					}
				});
			} else {
				// without push token
				doBootstrap(null);
			}
		}

		public final void doBootstrap(String pushToken) { // nullable key
			LOG.debug("BootstrapRunnable.doBootstrap: with push token", pushToken != null);
			// Marks a bootstrap in flight for restartSyncIfIdle; the final dispatcher post clears
			// it whether the request succeeded or failed.
			lastSyncDate = new Date();
			Throwable exception;
			try {
				LOG.debug("Doing bootstrap");

				HttpRequest<BootstrapResponse> req;
				// Logged-in users get the signed fan bootstrap with push token and feed newness;
				// others get the plain signed GET bootstrap.
				if (Login.getInstance().isLoggedIn()) {
					String newnessParam = FeedController.getInstance().buildNewnessParam();
					req = SyncApi.getInstance().bootstrapForFan(pushToken, newnessParam);
				} else {
					req = SyncApi.getInstance().bootstrap();
				}
				final BootstrapResponse response = req.call();

				// All response handling runs on the dispatcher, and each part of the response is
				// applied only when present.
				Platform.getDispatcher().post(new Runnable() {
					@Override
					public void run() {
						syncRunning = true;

						ServerInfo serverInfo = response.getServerInfo();
						if (serverInfo != null) {
							ServerInfo.update(serverInfo);
						}

						FanInfo loggedInFan = response.getFanInfo();
						if (loggedInFan != null) {
							CollectionHead collectionHead = response.getCollectionHead();
							if (collectionHead == null) {
								FanSession.setLoggedInFan(loggedInFan, false, false);
							} else {
								// Flags whether the fan has any collection or wishlist items;
								// without a collection head both flags are false.
								FanSession.setLoggedInFan(loggedInFan, collectionHead.getCollectionItems().size() > 0, collectionHead.getWishlistItems().size() > 0);
							}
							if (repeat) {
								// after sign-in: the full collection, wishlist and playlist sync
								startSync(response, fanDataCallback);
							}
						}

						SearchDiscoverData data = response.getSearchDiscoverData();
						if (data != null) {
							DiscoverController2.getInstance().applyDiscoverSync(data);
						}

						FeedResponse feedResponse = response.getFeed();
						if (feedResponse != null) {
							FeedController.getInstance().onFeedLoaded(feedResponse, null);
						}

						List<PrecannedBanner> precannedBanners = response.getBanners();
						if (precannedBanners != null) {
							FanController.getInstance().setBanners(precannedBanners);
						}

						List<EmailOptsResponse.EmailOpt> emailOpts = response.getEmailNotificationOpts();
						if (emailOpts != null) {
							LOG.debug("sync bootstrap got email opts", emailOpts);
							SettingsRepository.getInstance().saveEmailOpts(emailOpts);
						}

						List<NotificationOptsResponse.NotificationOpt> notificationOpts = response.getPushNotificationOpts();
						if (notificationOpts != null) {
							LOG.debug("sync bootstrap got push opts", notificationOpts);
							SettingsRepository.getInstance().savePushOpts(notificationOpts);
						}

						if (bootstrapCallback != null) {
							bootstrapCallback.onBootstrapped(response, null);
						}
					}
				});
				exception = null;

			} catch (InterruptedIOException e) {
				// sync was potentially stopped
				exception = e;
				LOG.warn("Bootstrap was interrupted probably due to concurrent logout");
			} catch (IOException e) {
				// Reached for other I/O failures; the interruption handler above catches a
				// subclass of IOException, so it must stay listed first.
				exception = e;
				LOG.debug("Bootstrap could not connect to server");
			} catch (ResponseCodeException e) {
				exception = e;
				LOG.warn("Bootstrap failed with http response code", e.getResponseCode());
			} catch (Exception e) {
				exception = e;
				LOG.errorException(e, "Error during bootstrap");
			}

			// stop sync on thrown exceptions
			if (exception != null) {
				// Cleared on this thread so the next scheduleBootstrapOrSync bootstraps again
				// instead of polling.
				syncRunning = false;
			}

			final Throwable error = exception;
			Platform.getDispatcher().post(new Runnable() {
				@Override
				public void run() {
					if (error != null) {
						FeedController.getInstance().onFeedLoaded(null, error);
						if (bootstrapCallback != null) {
							bootstrapCallback.onBootstrapped(null, error);
						}
					}
					// Reset before startRepeatedSync below, which would otherwise return early on
					// this bootstrap's own scheduledTask.
					lastSyncDate = null;
					scheduledTask = null;

					// Login state comes from the platform configuration here; with repeat true the
					// incremental updates are skipped because the branch above handed the sync to
					// startSync.
					if (Platform.getConfiguration().isLoggedIn()) {
						if (!repeat) {
							// start collection, wishlist and playlist updates
							CollectionSyncController.getInstance().checkForUpdates();
							WishlistSyncController.getInstance().requestUpdate();
							PlaylistSyncController.getInstance().sync();
						}

						// schedule repeating sync only after a successful bootstrap
						if (error == null) {
							// Passing true puts the first poll REPEAT_DELAY_MINUTES away, e.g. 10
							// minutes outside development.
							startRepeatedSync(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Restarts bootstrap if no sync is currently running.
	 */
	public void restartSyncIfIdle() {
		// While a bootstrap or poll is in flight nothing happens. If syncRunning is false and a
		// task is still pending, stopRepeatedSync cancels nothing and scheduleBootstrap keeps that
		// task.
		if (lastSyncDate == null) {
			stopRepeatedSync();
			scheduleBootstrap();
		}
	}

	public class ScheduledSyncTask implements Runnable {
		@Override
		public void run() {
			// Marks a poll in flight for restartSyncIfIdle.
			lastSyncDate = new Date();
			CollectionSyncController collectionSync = CollectionSyncController.getInstance();
			WishlistSyncController wishlistSync = WishlistSyncController.getInstance();
			PlaylistSyncController playlistSync = PlaylistSyncController.getInstance();

			Exception exception;
			try {
				LOG.debug("Doing scheduled sync");
				// Tokens and sync dates are captured before the request, so the dispatcher code
				// compares the response with the state it was requested from.
				Long wlNewness = FanSession.getFollowersWatermark();
				String tokCollection = collectionSync.getSyncToken();
				String tokWishlist = wishlistSync.getSyncToken();
				Long syncDateCollection = collectionSync.getSyncDate();
				Long syncDateWishlist = wishlistSync.getSyncDate();
				String newnessParam = FeedController.getInstance().buildNewnessParam();

				// save auth state for response
				final boolean loggedIn = Login.getInstance().isLoggedIn();
				HttpRequest<NewnessResponse> req = loggedIn
					? SyncApi.getInstance().newness(newnessParam, wlNewness, syncDateCollection, tokCollection, tokWishlist)
					: SyncApi.getInstance().newnessLoggedOut(newnessParam);
				final NewnessResponse newnessResponse = req.call();

				Platform.getDispatcher().post(new Runnable() {
					@Override
					public void run() {
						lastSyncDate = null;

						// always process server info regardless of whether user is logged in
						ServerInfo serverInfo = newnessResponse.getServerInfo();
						if (serverInfo != null) {
							ServerInfo.update(serverInfo);
						}

						// ignore this response data if user has logged in or out since it was requested
						if (loggedIn != Login.getInstance().isLoggedIn()) {
							return;
						}

						FanInfo update = newnessResponse.getFanInfo();
						if (update != null) {
							FanSession.updateLoggedInFan(update);
						}

						TopTokens newnessTokens = newnessResponse.getTopTokens();
						CollectionNewness collectionNewness = newnessResponse.getCollectionNewness();

						// compare top tokens for collection and wishlist or check changelog
						if (tokCollection == null || syncDateCollection == -1) {
							// The first matching case wins: no token or an unset date of -1, the
							// value of NOT_SET, forces a changelog check; no collection newness
							// falls back to a top-token check; a resync flag restarts all three
							// full syncs; any newness forces a changelog check; otherwise top
							// tokens are compared. Example: token present, date 5, newness without
							// resync but with changes gives checkForUpdates.
							collectionSync.checkForUpdates();
						} else if (collectionNewness == null) {
							collectionSync.checkTopToken(tokCollection, newnessTokens);
						} else if (collectionNewness.isResyncRequired()) {
							// server requires a full resync
							collectionSync.startFullSync(null);
							wishlistSync.fullSync(null);
							playlistSync.restartFullSync(null);
						} else if (collectionNewness.hasAnyNewness()) {
							collectionSync.checkForUpdates();
						} else {
							collectionSync.checkTopToken(tokCollection, newnessTokens);
						}

						// The wishlist updates when it has no token, a date of zero or less, or a
						// positive newness count; only when none holds is its top token verified.
						if (tokWishlist == null || syncDateWishlist <= 0 || newnessResponse.getWishlistNewness() > 0) {
							wishlistSync.requestUpdate();
						} else {
							wishlistSync.verifyTopToken(tokWishlist, newnessTokens);
						}

						// Playlists sync on every poll without a newness check.
						playlistSync.sync();

						SocialNewCounts socialNewCounts = newnessResponse.getSocialNewCounts();
						// Example: a watermark of 0 leaves the server's since date as received.
						if (socialNewCounts != null && wlNewness > 0) {
							// update the since date only if it was non-zero
							socialNewCounts.setSinceDate(wlNewness);
						}

						// Observers get the whole response after each store's handling has been
						// started.
						syncObservable.notifyObservers(newnessResponse);
					}
				});
				exception = null;

			} catch (InterruptedIOException e) {
				// Counted as no error; cancel(true) from stopRepeatedSync or refreshTokens can
				// interrupt a poll mid-request and land here.
				exception = null;
				LOG.warn("Scheduled sync was interrupted probably due to concurrent logout");
			} catch (IOException e) {
				exception = e;
				LOG.debug("Scheduled sync could not connect to server");
			} catch (ResponseCodeException e) {
				exception = e;
				LOG.warn("Scheduled sync failed with http response code", e.getResponseCode());
			} catch (Exception e) {
				exception = e;
				LOG.errorException(e, "Error during scheduled sync");
			}

			if (exception != null) {
				Platform.getDispatcher().post(new Runnable() {
					public void run() {
						lastSyncDate = null;
					}
				});
			}
		}
	}

	public WeakObservable getSyncObservable() {
		return syncObservable;
	}

	public boolean isSyncRunning() { return syncRunning; }

	public void startSync(BootstrapResponse bootstrapResponse, FanDataCallback callback) {
		fanDataCallback = callback;
		// The profile-image and art stages are dropped, so only collection, wishlist and playlist
		// are awaited; the set must exist before the three syncs start, because their callbacks
		// report into it.
		pendingStages = EnumSet.allOf(SyncStage.class);
		pendingStages.remove(SyncStage.PROFILE_IMAGES);
		pendingStages.remove(SyncStage.INITIAL_ART);

		CollectionSyncController.getInstance().startFullSync(this);
		WishlistSyncController.getInstance().fullSync(this);
		PlaylistSyncController.getInstance().restartFullSync(this);
	}

	public synchronized void scheduleBootstrapOrSync(boolean initial) {
		// Returns while any task is pending, so repeated calls never stack bootstraps or polls;
		// before a successful bootstrap it schedules one at once, otherwise polling.
		// scheduleBootstrap passes false, so such polling starts without delay.
		if (scheduledTask != null) {
			return;
		}
		if (!syncRunning) {
			LOG.debug("Scheduling bootstrap");
			scheduledTask = executor.schedule(new BootstrapTask(false), 0, TimeUnit.MINUTES);
		} else {
			startRepeatedSync(initial);
		}
	}

	public final synchronized void startRepeatedSync(boolean initial) {
		if (scheduledTask != null) {
			LOG.debug("Attempted to schedule sync while one is already scheduled");
			return;
		}
		LOG.debug("Starting repeated sync " + (initial ? "with" : "without") + " initial delay");
		// scheduleWithFixedDelay counts each delay from the end of the previous run; with initial
		// false the first run is immediate.
		scheduledTask = executor.scheduleWithFixedDelay(new ScheduledSyncTask(), initial ? REPEAT_DELAY_MINUTES : 0, REPEAT_DELAY_MINUTES, TimeUnit.MINUTES);
	}

	public final synchronized void stopRepeatedSync() {
		// Nothing is cancelled while syncRunning is false, which is the state before a bootstrap
		// has succeeded, so a pending bootstrap survives this call.
		if (scheduledTask != null && syncRunning) {
			LOG.debug("Stopping repeated sync");
			scheduledTask.cancel(true);
			scheduledTask = null;
		}
	}

	public interface FanDataCallback {
		/**
		 * @param throwable non-null if there was an error
		 */
		void onFanDataLoaded(Throwable throwable);
	}

	public interface BootstrapCallback {
		/**
		 * @param bootstrapResponse result of the bootstrap call, null on error
		 * @param throwable null if successful
		 */
		void onBootstrapped(BootstrapResponse bootstrapResponse, Throwable throwable);
	}

	public interface SyncListener {
		void onSyncComplete(boolean outro, String playlistWarning);
	}

	public interface ServerInfoCallback {
		void onServerInfoResult(Throwable throwable);
	}

	@Override
	public boolean hasUserInfo() {
		return FanSession.getLoggedInFan() != null;
	}

	@Override
	public void clearSession() {
		// Stops polling before syncRunning is cleared, since stopRepeatedSync does nothing once it
		// is false; the final scheduleBootstrap then bootstraps unless a task is still pending.
		stopRepeatedSync();
		FanSession.setLoggedInFan(null, false, false);
		PlayerController.getInstance().clearPlayer();

		FeedController.getInstance().clearCache();
		FanController.getInstance().clear();
		CollectionSyncController.getInstance().reset();
		WishlistSyncController.getInstance().clearSyncStore();
		PlaylistSyncController.getInstance().resetStore();
		ModelController.getInstance().clearStats();
		DiscoverController2.getInstance().clearAll();
		BandFollowController.getInstance().markFirstBandFollowNotified();
		RadioController.getInstance().deleteCache();

		syncRunning = false;
		scheduleBootstrap();
	}

	@Override
	public void onRevoked(boolean showExplicitReason, String reason) {
		// The revocation flag and reason reach the sync listener as its outro and playlistWarning
		// arguments.
		clearSession();
		if (syncListener != null) {
			syncListener.onSyncComplete(showExplicitReason, reason);
		}
	}

	@Override
	public void refreshTokens() {
		// ignore any already-scheduled bootstraps and immediately bootstrap
		stopRepeatedSync();
		// stopRepeatedSync cancels only while syncRunning is true, so this explicit cancel also
		// catches a pending bootstrap.
		if (scheduledTask != null) {
			scheduledTask.cancel(true);
		}
		syncRunning = false;

		// Assigned directly rather than through scheduleBootstrapOrSync, which would return early
		// on a task cancelled above but not cleared; the repeat flag makes the bootstrap run
		// startSync with the current fanDataCallback.
		scheduledTask = executor.schedule(new BootstrapTask(true), 0, TimeUnit.MINUTES);
	}
}
