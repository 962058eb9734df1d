package com.mivevex.artistapp.data;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import app.image.ImageCache;
import com.mivevex.shared.network.ArtistApi;
import com.mivevex.shared.network.GsonRequest;
import app.download.HttpRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.CatchingAsyncTask;
import com.mivevex.shared.util.WeakObservable;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Controls the state of the sync operation (periodic, login/switch band, background, etc). Singleton.
 */
public class SyncController implements Login.AppLoginHandler {
    private static final BCLog log = BCLog.DATA_LOG;

    /**
     * This is both the repeat interval and the initial delay used after a completed sync.
     */
    private static final int SYNC_INTERVAL_MINUTES = 10;
    private static final String FIRST_TIME_LOGIN_PREF_KEY = "com.mivevex.first_time_login";

    /**
     * The instance is created eagerly when the class loads and is never replaced.
     */
    private static SyncController mInstance = new SyncController();

    @NonNull
    public static SyncController getInstance() { return mInstance; }

    /**
     * A single thread runs the scheduled syncs, the band switch tasks and the cache file writes
     * and deletes. They therefore run one at a time, in the order they were queued.
     */
    private final ScheduledExecutorService mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    private LoginPresenter mLoginPresenter;

    private final WeakObservable mSyncObservable = new WeakObservable("SyncController.mSyncObservable");

    // mSyncStartDate will be non-null if a sync is ongoing.
    private volatile Date mSyncStartDate;
    private ScheduledFuture mSyncTask;
    private SyncResult mLastSyncResult;
    private Date mLastSuccessfulSyncDate;

    /**
     * @param handler code that should attempt to show the UI for login (since we don't know until login is attempted
     *                whether we are dealing with artist or fan account). Will be called on the main thread.
     */
    @ObjectiveCName("setLoginPresenter:")
    public void setLoginPresenter(LoginPresenter handler) {
        mLoginPresenter = handler;
    }

    /**
     * @return the result of the last sync done; will be null if no sync done yet
     */
    @MainThread
    @Nullable
    public SyncResult getLastSyncResult() { return mLastSyncResult; }

    /**
     * @return the date of the last successful sync done; will be null if no successful sync done yet.
     */
    @MainThread
    @Nullable
    public Date getLastSuccessfulSyncDate() { return mLastSuccessfulSyncDate; }

    @NonNull
    public WeakObservable getSyncObservable() { return mSyncObservable; }

    @MainThread
    public synchronized void resumeSync() {
        // Don't schedule sync if e.g. we're logged out or fan account. (can't hurt, anyway)
        if (User.getLoggedInSelectedBand() != null && mSyncTask == null) {
            startRepeatedSync(false);
        }
    }

    @MainThread
    public void pauseSync() {
        stopRepeatedSync();
    }

    /**
     * Immediately syncs and restarts the repeating sync. Effectively "schedules" it to the current moment then
     * resumes repeated syncs from there. Does nothing if a sync is already in progress.
     */
    @MainThread
    public void syncNow() {
        // mSyncStartDate is volatile because it is set on the worker thread and read here on the
        // main thread.
        if (mSyncStartDate == null) {
            // Will delay next automatic sync 10 mins from now.
            stopRepeatedSync();
            // After the stop, mSyncTask is null, so this schedules with no initial delay and syncs
            // immediately, provided a band is selected.
            resumeSync();
        }
    }

    /**
     * From {@link Login.AppLoginHandler}.
     */
    @Override
    public boolean hasLoggedInUserData() { return User.getLoggedInUser() != null; }

    /**
     * From {@link Login.AppLoginHandler}.
     * Stops sync and clears the cached sync data.
     */
    @Override
    @MainThread
    public void didLogout() {
        stopRepeatedSync();

        // Kill stale data immediately
        mLastSyncResult = null;
        // The cache file is deleted on the executor thread, after any write already queued there.
        clearLastSuccessfulSync();
        User.setLoggedInUser(null);
    }

    @Override
    @MainThread
    public void loginWasRevoked(boolean requiresAppUpdate, @Nullable String errorMessage) {
        didLogout();
        // The presenter must have been set through setLoginPresenter before a revocation arrives.
        mLoginPresenter.showLogin(requiresAppUpdate, errorMessage);
    }

    /**
     * From {@link Login.AppLoginHandler}.
     */
    @Override
    @WorkerThread
    public void doLoginSync()
            throws InterruptedException, IOException, HttpRequestException, Login.LoginException {
        // Login sync must run with no repeated sync scheduled. Otherwise startRepeatedSync below
        // would hit its assertion.
        synchronized (this) {
            if (mSyncTask != null) {
                throw new RuntimeException("doLoginSync() called while a sync is already scheduled");
            }
        }

        final Date date = new Date();
        final long impersonatedUserID = Admin.getInstance().getImpersonatedUserID();
        final ArtistPushNotifications push = ArtistPushNotifications.getInstance();
        // The flag is cleared before the request is made. Only the first login attempt ever sends
        // true, even if that request fails.
        final boolean isFirstTimeLogin = Platform.getUserData().getPrefBool(FIRST_TIME_LOGIN_PREF_KEY, true);
        if (isFirstTimeLogin) {
            Platform.getUserData().setPref(FIRST_TIME_LOGIN_PREF_KEY, false);
        }

        GsonRequest<SyncModule.SyncResponse> request =
                ArtistApi.sync().loginSync(impersonatedUserID, date, push.getPushParams(), isFirstTimeLogin);
        try {
            final SyncModule.SyncResponse response = request.call();
            validateBandSyncResponseKeys(request, response, true);
            // The response is applied on the main thread, so the user and band may be set only
            // after this method has returned.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    final User user = response.user;

                    // Publish the logged-in user before processing band data, so the user is set even if that
                    // processing throws.
                    User.setLoggedInUser(user);

                    if (response.bands != null) {
                        // A list of linked bands came back instead of a single band; store it so a band can be
                        // chosen from it. No band is selected and no repeated sync is started here.
                        user.setLinkedBands(response.bands);
                    } else {
                        final boolean didBandChange = processBandSyncResponse(date, response);
                        setSyncResult(date, response, didBandChange, null);
                        // A sync has just completed, so the first repeat waits a full interval.
                        startRepeatedSync(true);
                    }
                }
            });
        } catch (GsonErrorResponseException e) {
            // The server answers with the "no band" error for accounts that are not artist
            // accounts, and it is turned into a wrong-account-type login error.
            if (e.getErrorMessage().equalsIgnoreCase("no band")) {
                throw new Login.LoginException(Login.LoginErrorType.WrongAccountType);
            }
            throw e;
        }
    }

    @MainThread
    public void switchBand(long bandID, SwitchBandCallback callback) {
        new SwitchBandTask(bandID, callback).executeOnExecutor(mScheduledExecutor);
    }

    @MainThread
    public void adminImpersonateBand(String bandSubdomain, SwitchBandCallback callback) {
        new ImpersonateTask(bandSubdomain, callback).executeOnExecutor(mScheduledExecutor);
    }

    @WorkerThread
    private void validateBandSyncResponseKeys(HttpRequest httpRequest, SyncModule.SyncResponse response,
                                              boolean isLogin) throws MalformedResponseException {
        if (response.user == null) {
            throw new MalformedResponseException(httpRequest, "sync response missing user value");
        }
        if (response.serverInfo == null) {
            throw new MalformedResponseException(httpRequest, "sync response missing serverInfo value");
        }

        // A login sync may return either a single band or a list of bands; other syncs require a band.
        if (isLogin) {
            if (response.band == null && response.bands == null) {
                throw new MalformedResponseException(httpRequest,
                        "login sync response missing both band and bands value");
            }
        } else {
            if (response.band == null) {
                throw new MalformedResponseException(httpRequest, "sync response missing band value");
            }
        }

        // The section values are required only when a single band came back. A login response
        // carrying a band list may omit them.
        if (response.band != null) {
            if (response.merch == null) {
                throw new MalformedResponseException(httpRequest, "sync response missing merch value");
            }
            if (response.graphs == null) {
                throw new MalformedResponseException(httpRequest, "sync response missing graphs value");
            }
            if (response.unshippedOrders == null) {
                throw new MalformedResponseException(httpRequest,
                        "sync response missing unshipped orders value");
            }
            if (response.fans == null) {
                throw new MalformedResponseException(httpRequest, "sync response missing fans value");
            }
            if (response.activityFeed == null) {
                throw new MalformedResponseException(httpRequest, "sync response missing activity feed value");
            }
            if (response.messages == null) {
                throw new MalformedResponseException(httpRequest, "sync response missing messages value");
            }
        }
    }

    /**
     * Processes response from a sync call. Main thread only.
     *
     * @param date the start date of the sync operation
     * @param response the sync response
     * @return whether any of the band data changed
     */
    @MainThread
    private boolean processBandSyncResponse(Date date, SyncModule.SyncResponse response) {
        Platform.assertMainThread();

        final User user = User.getLoggedInUser();
        assert user != null;

        // The return value reports whether the selected band differs from the previous one.
        final boolean didBandChange = user.setSelectedBand(response.band);
        final Band band = user.getSelectedBand();
        assert band != null; // We just set it above.

        ServerInfo.update(response.serverInfo);
        MerchType.setAll(response.merch.getTypes());

        final boolean didMerchChange = band.getMerchItems().setMerchItems(response.merch.getItems());
        final boolean didStatsChange = band.getStats().updateGraphs(date, response.graphs);
        final boolean didOrdersChange =
                band.getMerchOrders().updateUnshippedOrdersWithSyncResponse(date, response.unshippedOrders);
        final boolean didFansChange = band.getFans().updateFromSync(response.fans);
        final boolean didFeedChange = band.getActivityFeed().updateFromSync(response.activityFeed);
        final boolean didMessagesChange = band.getMessages().updateFromSync(response.messages);
        log.info("Sync did change band:", didBandChange,
                "merch:", didMerchChange,
                "stats:", didStatsChange,
                "orders:", didOrdersChange,
                "fans:", didFansChange,
                "feed:", didFeedChange,
                "messages:", didMessagesChange);
        // Every section is updated into its own local first. Combining the update calls directly
        // with || would short-circuit and skip the later updates once one reported a change.
        return didBandChange ||
                didMerchChange ||
                didStatsChange ||
                didOrdersChange ||
                didFansChange ||
                didFeedChange ||
                didMessagesChange;
    }

    /**
     * This is synchronized with stopRepeatedSync, because worker threads and the main thread both
     * read and replace mSyncTask.
     */
    private synchronized void startRepeatedSync(boolean waitForFirstSync) {
        log.debug("Starting repeated sync " + (waitForFirstSync ? "with" : "without") + " initial delay");

        if (mSyncTask != null) {
            throw new AssertionError("Scheduling sync when one is already scheduled");
        }

        // With a fixed delay, each run starts 10 minutes after the previous run finishes, so slow
        // syncs never overlap. The first run starts at once, or after 10 minutes when a sync has
        // just completed.
        mSyncTask = mScheduledExecutor.scheduleWithFixedDelay(
                new DoScheduledSync(), waitForFirstSync ? SYNC_INTERVAL_MINUTES : 0, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    private synchronized void stopRepeatedSync() {
        if (mSyncTask != null) {
            log.debug("Stopping repeated sync");
            // Cancelling with interruption makes a running DoScheduledSync end in its
            // InterruptedException branch, which reports no result.
            mSyncTask.cancel(true);
            mSyncTask = null;
        }
    }

    @MainThread
    private void setSyncResult(Date date, @Nullable SyncModule.SyncResponse response, boolean didChange,
                               @Nullable Throwable error) {
        mLastSyncResult = new SyncResult(date, response, didChange, error);
        if (error == null) {
            mLastSuccessfulSyncDate = date;
        }

        // A sync may still complete after logout; only notify observers while logged in.
        if (Login.getInstance().isLoggedIn()) {
            mSyncObservable.notifyObservers(mLastSyncResult);
        }

        // Only successful results are persisted
        if (error == null) {
            // The result is captured in a final local for the runnable. The write runs on the
            // executor after any work already queued there.
            final SyncResult result = mLastSyncResult;
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    writeLastSuccessfulSync(result);
                }
            });
        }
    }

    public void clearLastSuccessfulSync() {
        // The delete is queued on the same executor as the writes, so a write queued earlier
        // finishes first and cannot recreate the file afterwards.
        mScheduledExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.debug("Deleting cached sync results file", getLastSuccessfulSyncFile());
                if (!getLastSuccessfulSyncFile().delete()) {
                    log.info("Failed to delete last successful sync file");
                }
            }
        });
    }

    @MainThread
    public void loadLastSuccessfulSync() {
        // Processing the cached response requires a logged-in user, so nothing is loaded without
        // one.
        if (User.getLoggedInUser() == null) return;

        File file = getLastSuccessfulSyncFile();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                SyncResult result = BCGson.getCustomGson().fromJson(reader, SyncResult.class);
                if (result == null) {
                    log.error("parsing last successful sync file as json resulted in null");
                } else if (result.version != SyncResult.VERSION) {
                    log.info("Not loading last successful sync result because its version is out of date:",
                            result.version, "!=", SyncResult.VERSION);
                } else {
                    if (result.response == null) {
                        throw new AssertionError(
                                "Cached sync result should never have null response value");
                    }

                    // A successful sync that has already completed takes precedence over the
                    // cache. The cache is applied only when there is no result yet or the last one
                    // failed.
                    if (mLastSyncResult != null && mLastSyncResult.error == null) {
                        log.debug("Ignoring cached sync result because a real sync has already completed");
                    } else {
                        log.info("Loading cached sync results from", result.date, "located at", file);

                        User.updateLoggedInUser(result.response.user);
                        boolean didChange = processBandSyncResponse(result.date, result.response);
                        setSyncResult(result.date, result.response, didChange, null);
                    }
                }
            } catch (Throwable e) {
                // This also catches the AssertionError above, so a bad cache file is logged rather
                // than thrown.
                log.errorException(e, "failed to load last successful sync result json file");
            }
        }
    }

    @WorkerThread
    private void writeLastSuccessfulSync(SyncResult result) {
        log.debug("Persisting last successful sync result to", getLastSuccessfulSyncFile());

        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(getLastSuccessfulSyncFile()), "UTF-8"))) {
            BCGson.getCustomGson().toJson(result, writer);
        } catch (Throwable e) {
            log.errorException(e, "failed to write last successful sync result json file");
        }
    }

    private File getLastSuccessfulSyncFile() {
        final File dir = Platform.getConfiguration().getTempDirectory();
        // The cache is always this single file in the persistent directory, overwritten on each
        // successful sync.
        return new File(dir, "last_successful_sync.json");
    }

    public interface LoginPresenter {
        /**
         * Shows login UI.
         * @param reason null, or an explanation of the reason the user is expected to see a login prompt
         */
        void showLogin(boolean requiresAppUpdate, @Nullable String reason);
    }

    /**
     * Callback for when a band switch has finished. Called on the main thread, with the error if the switch failed.
     */
    public interface SwitchBandCallback { void onSwitchedBand(@Nullable Throwable error); }

    /**
     * Result of a sync command. Sent to observers, even if failed.
     */
    public static class SyncResult {
        // Version of the cached sync result format; cached results with another version are not loaded.
        static final int VERSION = 1;

        public final int version;
        @NonNull
        public final Date date;
        @Nullable
        public final SyncModule.SyncResponse response;
        public final boolean didChange;
        @Nullable
        public final Throwable error;

        // Null response and dummy value for other params
        private SyncResult() {
            // Gson builds cached results through this constructor before filling in fields. A file
            // with no version field keeps -1 and is rejected by the version check on load.
            version = -1;
            date = new Date();
            response = null;
            didChange = false;
            error = null;
        }

        private SyncResult(@NonNull Date date, @Nullable SyncModule.SyncResponse response, boolean didChange,
                           @Nullable Throwable error) {
            this.version = VERSION;
            this.date = date;
            this.response = response;
            this.didChange = didChange;
            this.error = error;
        }

        @NonNull
        public Date getDate() { return date; }

        /**
         * The error that made the sync fail, if any. If this is non-null, the response is null.
         */
        @Nullable
        public Throwable getError() { return error; }

        @Nullable
        public SyncModule.SyncResponse getResponse() { return response; }

        public boolean didChange() { return didChange; }
    }

    private class DoScheduledSync implements Runnable {
        @Override
        @WorkerThread
        public void run() {
            // The date is taken once and reused as the request date and the result date.
            mSyncStartDate = new Date();
            final Date startDate = mSyncStartDate;
            Throwable error = null;
            // Exceptions are caught so the fixed-delay schedule keeps running. A scheduled task
            // that throws gets no further runs.
            try {
                log.debug("Doing scheduled sync");

                User user = User.getLoggedInUser();
                assert user != null;
                Band band = user.getSelectedBand();
                assert band != null;
                final ArtistPushNotifications push = ArtistPushNotifications.getInstance();
                GsonRequest<SyncModule.SyncResponse> request = ArtistApi.sync().bandSync(band.getID(), startDate, push.getPushParams());
                // The call throws InterruptedIOException when stopRepeatedSync cancels this task.
                SyncModule.SyncResponse response = request.call();

                // This should never throw except on server bug.
                validateBandSyncResponseKeys(request, response, false);

                // The band data is shown directly in the UI and mutated from the main thread, so process it there.
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        mSyncStartDate = null;
                        User.updateLoggedInUser(response.user);
                        final boolean didChange = processBandSyncResponse(startDate, response);
                        setSyncResult(startDate, response, didChange, null);
                    }
                });

                // Returning here skips the error reporting below. The success runnable clears
                // mSyncStartDate instead.
                return;
            } catch (java.io.InterruptedIOException e) {
                // The sync task is cancelled with interruption, e.g. on logout or band switch.
                log.warn("Scheduled sync was interrupted probably due to concurrent logout");
            } catch (IOException e) {
                log.debug("Scheduled sync could not connect to server");
                error = e;
            } catch (ResponseCodeException e) {
                log.warn("Scheduled sync failed with http response code", e.getResponseCode());
                error = e;
            } catch (Exception e) {
                log.errorException(e, "Error during scheduled sync");
                error = e;
            }

            // Failures must be reported as an error result or observers won't get a response at all.
            if (error != null) {
                final Throwable toSet = error;
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        // Both the success path and the failure path clear the start date on the
                        // main thread, after the result is handled.
                        mSyncStartDate = null;
                        setSyncResult(startDate, null, false, toSet);
                    }
                });
            }
        }
    }

    private abstract class AbstractSwitchBandTask extends CatchingAsyncTask<SyncModule.SyncResponse> {
        protected final Date mDate = new Date();

        private final SwitchBandCallback mCallback;

        private AbstractSwitchBandTask(SwitchBandCallback callback) { mCallback = callback; }

        @Override
        @MainThread
        protected void onPreExecute() {
            // Switching band invalidates any current or in-flight sync, so cancel immediately.
            stopRepeatedSync();
            // Setting the start date makes syncNow a no-op while the switch is in flight.
            mSyncStartDate = new Date();
        }

        @Override
        @WorkerThread
        protected SyncModule.SyncResponse doInBackground() throws Exception {
            stopRepeatedSync(); // Actually cancel task (could have been repeated sync) if not already done
            GsonRequest<SyncModule.SyncResponse> request = makeRequest();
            SyncModule.SyncResponse response = request.call();
            // This should never throw except on server bug.
            validateBandSyncResponseKeys(request, response, false);
            return response;
        }

        abstract GsonRequest<SyncModule.SyncResponse> makeRequest();

        @Override
        @MainThread
        protected void onPostExecute(SyncModule.SyncResponse response) {
            // On failure nothing is processed and repeated sync stays stopped. The callback still
            // receives the error.
            if (mThrowable == null) {
                boolean didChange = processBandSyncResponse(mDate, response);
                setSyncResult(mDate, response, didChange, null);
                // Like login, a switch has just synced, so the first repeat waits a full interval.
                startRepeatedSync(true);
            }

            // The callback runs before mSyncStartDate is cleared, so a syncNow call from the
            // callback is ignored.
            mCallback.onSwitchedBand(mThrowable);
            mSyncStartDate = null;
        }
    }

    private class SwitchBandTask extends AbstractSwitchBandTask {
        private final long mBandId;

        private SwitchBandTask(long bandId, SwitchBandCallback callback) {
            super(callback);
            mBandId = bandId;
        }

        @Override
        GsonRequest<SyncModule.SyncResponse> makeRequest() {
            ArtistPushNotifications push = ArtistPushNotifications.getInstance();
            return ArtistApi.sync().bandSync(mBandId, mDate, push.getPushParams());
        }
    }

    private class ImpersonateTask extends AbstractSwitchBandTask {
        private final String mSubdomain;

        private ImpersonateTask(String subdomain, SwitchBandCallback callback) {
            super(callback);
            mSubdomain = subdomain;
        }

        @Override
        GsonRequest<SyncModule.SyncResponse> makeRequest() {
            ArtistPushNotifications push = ArtistPushNotifications.getInstance();
            return ArtistApi.sync().adminBandSync(mSubdomain, mDate, push.getPushParams());
        }

        @MainThread
        @Override
        protected void onPostExecute(SyncModule.SyncResponse response) {
            if (mThrowable == null) {
                // Clear cached images left over from the previous band.
                ImageCache.getInstance().clearCacheAsync();

                // Flag impersonated bands as such.
                response.band.setImpersonated(true);
            }
            super.onPostExecute(response);
        }
    }
}
