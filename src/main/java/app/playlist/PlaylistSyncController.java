/*
 * Keeps the local playlist model in step with the server by two paged walks over playlist tokens.
 * A full sync, started through beginFullSync, fetches pages going back from the newest playlist.
 * It stores the first page's first token as the newest token and each page's last token as the
 * oldest token, until an empty page arrives. An update, started through requestSync, repeatedly
 * fetches items newer than the stored newest token, with UpdateFetchTask and UpdateRunner calling
 * back through the static accessors. The flags fullSyncInProgress and updateInProgress act as
 * claims against a second walk of the same kind, paused blocks new walks between session
 * notifications, and both tokens live in PlaylistSyncStore.
 */
package app.playlist;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.PlaylistData;
import com.mivevex.tellato.playlist.data.PlaylistInfoResponse;
import com.mivevex.tellato.playlist.exception.PlaylistSyncError;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlaylistSyncController implements Observer {

    //
    // Public Classes
    //

    public interface PlaylistCallback {

        /**
         * result is the playlist read back from ModelController after storing, and is null
         * whenever error is set.
         */
        void onResult(Playlist result, Throwable error);
    }

    public interface SyncCallback {

        /**
         * Called at most once per beginFullSync call, with null for success or a
         * PlaylistSyncError; a call made while paused never calls it.
         */
        void onResult(Throwable error);
    }

    public interface CompletionCallback {
        /**
         * Receives null when an update reaches its last page, otherwise a PlaylistSyncError; the
         * same callback is carried through every page of one update.
         */
        void onResult(Throwable error);
    }

    //
    // Private Attributes
    //

    private static final PlaylistSyncController instance = new PlaylistSyncController();

    /**
     * Holds no tokens itself; every token check below reads whatever was last written through
     * PlaylistSyncStore.
     */
    private final PlaylistSyncStore store;

    private final BCLog log;

    /**
     * Claim for the full sync walk: set in beginFullSync and cleared only in finishFullSync, which
     * each ending of fetchFullSync calls.
     */
    private boolean fullSyncInProgress;
    /**
     * Set by an AuthSession notification and cleared by a GuestSession one in update(); while set,
     * requestSync fails and beginFullSync returns without calling back.
     */
    private volatile boolean paused;
    /**
     * Records that a full sync was running when syncing was paused, so the next GuestSession
     * notification starts one again.
     */
    private volatile boolean fullSyncPending;
    /**
     * Claim for the update walk: set in requestSync before an update starts and cleared by
     * finishUpdate.
     */
    private boolean updateInProgress;

    //
    // Constructors & Destructors
    //

    public PlaylistSyncController() {
        log = BCLog.DATA_LOG;

        fullSyncInProgress = false;
        paused = false;
        fullSyncPending = false;
        updateInProgress = false;
        store = new PlaylistSyncStore();
        // Registering here is what routes session notifications to update(), which pauses and
        // resumes syncing.
        Platform.getConfiguration().addSessionObserver(this);
    }

    //
    // Getters & Setters
    //

    public static PlaylistSyncController getInstance() {
        return PlaylistSyncController.instance;
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    //
    // Package Accessors
    //

    static PlaylistSyncStore getStore(PlaylistSyncController controller) {
        // These static accessors let UpdateFetchTask and UpdateRunner, in the same package, reach
        // a given controller's private store, log and update steps.
        return controller.store;
    }

    static BCLog getLog(PlaylistSyncController controller) {
        return controller.log;
    }

    static void finishUpdateOf(PlaylistSyncController controller, CompletionCallback callback, Throwable error) {
        controller.finishUpdate(callback, error);
    }

    static void succeedUpdateOf(PlaylistSyncController controller, CompletionCallback callback) {
        controller.succeedUpdate(callback);
    }

    static void startUpdateOf(PlaylistSyncController controller, CompletionCallback callback) {
        controller.startUpdate(callback);
    }

    //
    // Public Methods
    //

    public void sync() {
        // Runs an update with no callback; fetchFullSync calls this once its walk ends.
        requestSync(null);
    }

    public void requestSync(CompletionCallback callback) {
        // The checks run in this order, and every branch but the last ends the request through
        // finishUpdate with an error. Example: with no full sync running and an oldest token left
        // in the store, the third branch starts a full sync, yet the caller still receives an
        // error.
        if (paused) {
            log.debug("PlaylistSyncController: skipping update, sync is paused");
            finishUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else if (isFullSyncStarting()) {
            log.debug("PlaylistSyncController: skipping update, a full sync is in progress");
            finishUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else if (needsFullSyncResume()) {
            log.debug("PlaylistSyncController: reverting update to a full sync, since we appear to have an incomplete full sync");
            // Clearing the oldest token first makes the new full sync start again from the first
            // page, instead of continuing after the last stored token.
            store.storeOldestItemToken(null);
            beginFullSync(null, false);
            finishUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else if (updateInProgress) {
            log.debug("PlaylistSyncController: skipping update, already in progress");
            finishUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else {
            log.debug("PlaylistSyncController: claiming update state");
            // Claimed before startUpdate, so a second request arriving during the fetch sees
            // updateInProgress and is turned away.
            updateInProgress = true;
            startUpdate(callback);
        }
    }

    public void resetStore() {
        // Clears the tokens and the sync date but leaves the model's playlists, unlike
        // restartFullSync.
        store.clear();
    }

    public void fetchPlaylist(final long playlistId, final PlaylistCallback callback) {
        // Fetches one playlist by id outside both sync walks; without a connection the callback
        // gets an IOException at once and nothing is fetched.
        if (!Platform.getNetwork().isConnected()) {
            if (callback != null) callback.onResult(null, new java.io.IOException());
            return;
        }

        new AsyncRequestTask<PlaylistData>() {
            @Override
            public PlaylistData doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return PlaylistApi.getInstance().fetchPlaylistDetails(playlistId).call();
            }

            @Override
            public void onPostExecute(PlaylistData playlistData) {
                if (callback != null) {
                    // The code treats a non-null mThrowable as a failed request and passes it to
                    // the callback unwrapped.
                    if (mThrowable != null) {
                        callback.onResult(null, mThrowable);
                        return;
                    }
                    if (playlistData != null) {
                        // Stores the fetched data in the model first, then returns the model's
                        // Playlist for that id rather than the raw PlaylistData.
                        ModelController ctrl = ModelController.getInstance();
                        ctrl.storePlaylists(Collections.singletonList(playlistData));
                        Playlist playlist = ctrl.getPlaylist(playlistId, false);
                        callback.onResult(playlist, null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void beginFullSync(SyncCallback callback, boolean clearStoredData) {
        // Report a missing login to the caller
        if (!Login.getInstance().isLoggedIn()) {
            // All checks run before the claim is taken, so a rejected call never changes
            // fullSyncInProgress; a call rejected while paused is not remembered, since only
            // update() sets fullSyncPending.
            if (callback != null) callback.onResult(new PlaylistSyncError("Not logged in"));
            return;
        }

        // While paused, bail silently
        if (paused) {
            return;
        }
        // Only one full sync runs at a time
        if (fullSyncInProgress) {
            log.debug("PlaylistSyncController: fullSync already in progress, bailing");
            if (callback != null) callback.onResult(new PlaylistSyncError("Attempted full sync while one is in progress."));
            return;
        }

        log.debug("PlaylistSyncController: fullSync proceeding, claiming lock");
        fullSyncInProgress = true;

        // With true, both tokens and the model's playlists are dropped and the walk rebuilds
        // everything from the first page; with false, an existing oldest token makes the walk
        // continue after it.
        if (clearStoredData) {
            store.clear();
            ModelController.getInstance().clearPlaylists();
        }

        fetchFullSync(callback);
    }

    public void restartFullSync(SyncCallback callback) {
        // Always clears stored tokens and the model's playlists before walking.
        beginFullSync(callback, true);
    }

    //
    // Private Methods
    //

    private void notifySuccess(SyncCallback callback) {
        notifyCallback(callback, null);
    }

    private void notifyCallback(SyncCallback callback, Throwable error) {
        // A null callback is allowed and skipped, as for every page after the first.
        if (callback != null) {
            callback.onResult(error);
        }
    }

    private void fetchFullSync(final SyncCallback callback) {
        // Each ending that fetches no further page calls finishFullSync before notifying, so the
        // claim is already free when the callback runs.
        if (!Platform.getNetwork().isConnected()) {
            log.debug("PlaylistSyncController: full sync, fetch failed", new java.io.IOException());
            finishFullSync();
            notifyCallback(callback, new PlaylistSyncError("Error fetching playlist items."));
            return;
        }

        log.debug("PlaylistSyncController: full sync, fetching playlists older than", store.getOldestItemToken());
        new AsyncRequestTask<PlaylistInfoResponse>() {
            @Override
            public PlaylistInfoResponse doInBackground()
                    throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                // Reads the oldest token when the request runs; null asks for the first page.
                return PlaylistApi.getInstance().fetchPlaylistUpdates(null, store.getOldestItemToken()).call();
            }

            @Override
            public void onPostExecute(PlaylistInfoResponse playlistInfoResponse) {
                if (mThrowable != null) {
                    log.debug("PlaylistSyncController: full sync, fetch failed", mThrowable);
                    finishFullSync();
                    notifyCallback(callback, new PlaylistSyncError("Error fetching playlist items."));
                    return;
                }

                // The sync date is stored before the items are checked
                log.debug("PlaylistSyncController: full sync, storing sync date", playlistInfoResponse.getSyncDate());
                store.storeSyncDate(playlistInfoResponse.getSyncDate());

                List<PlaylistData> playlistData = playlistInfoResponse.getItems();

                if (playlistData == null) {
                    log.debug("PlaylistSyncController: full sync, null items");
                    finishFullSync();
                    notifyCallback(callback, new PlaylistSyncError("Playlist sync items response was 'null'."));
                    return;
                }

                ModelController ctrl = ModelController.getInstance();
                ctrl.storePlaylists(playlistData);

                // An empty page ends the walk. The sync() that follows runs as an update, because
                // the claim is already released, and fetches anything newer than the newest token.
                // Without a newest token (no playlists at all) that update would only start this
                // full sync again, so none follows.
                if (playlistData.isEmpty()) {
                    finishFullSync();
                    notifySuccess(callback);
                    if (store.getNewestItemToken() != null) {
                        sync();
                    }
                } else {
                    log.debug("PlaylistSyncController: full sync, received", playlistData.size(), "items. oldest token is <", store.getOldestItemToken(), ">");

                    // A null oldest token marks the first page of a fresh walk: its first item's
                    // token becomes the newest token, and the caller hears success now rather than
                    // at the end. Example: a first page with tokens t9, t8, t7 stores t9 as newest
                    // and t7 as oldest, and the next page is requested after t7.
                    if (store.getOldestItemToken() == null) {
                        String newestToken = playlistData.get(0).getToken();
                        log.debug("PlaylistSyncController: full sync, storing newest item token <", newestToken, ">");
                        store.storeNewestItemToken(newestToken);
                        notifySuccess(callback);
                    }

                    String oldestToken = playlistData.get(playlistData.size() - 1).getToken();
                    log.debug("PlaylistSyncController: full sync, storing oldest item token <", oldestToken, ">");

                    store.storeOldestItemToken(oldestToken);

                    // The next page is posted to the dispatcher so this task ends before the next
                    // fetch starts; startFullSync passes no callback, so later pages never notify
                    // the first caller.
                    Platform.getDispatcher().post(new Runnable() {
                        @Override
                        public void run() {
                            startFullSync();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finishFullSync() {
        // Clearing the oldest token here keeps needsFullSyncResume false after any ended walk,
        // including a failed one, so the next full sync starts from the first page.
        log.debug("PlaylistSyncController: full sync, completing");
        fullSyncInProgress = false;
        store.storeOldestItemToken(null);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Configuration.GuestSession notifications resume syncing and Configuration.AuthSession
        // ones pause it; any other argument is ignored.
        if (arg instanceof Configuration.GuestSession) {
            log.debug("PlaylistSyncController: session start, resuming sync");
            paused = false;

            // A stored oldest token also triggers the resume, and beginFullSync gets false so the
            // walk continues after that token; if beginFullSync rejects the call, as when not
            // logged in, fullSyncPending is still cleared below.
            if (fullSyncPending || store.getOldestItemToken() != null) {
                log.debug("PlaylistSyncController: session start, resuming fullSync");
                beginFullSync(null, false);
            }

            fullSyncPending = false;
        } else if (arg instanceof Configuration.AuthSession) {
            log.debug("PlaylistSyncController: session end, pausing all syncs");

            // Remember the running full sync so it resumes at the next session start
            if (fullSyncInProgress) {
                fullSyncPending = true;
            }

            // Only later requestSync and beginFullSync calls check paused; pages already posted by
            // a running walk do not.
            paused = true;
        }
    }

    private boolean isFullSyncStarting() {
        // Example: fullSyncInProgress true with no newest token, as during a full sync's first
        // page, gives true.
        return fullSyncInProgress && store.getNewestItemToken() == null;
    }

    private boolean needsFullSyncResume() {
        // An oldest token without a running full sync means an earlier full sync did not finish
        return !fullSyncInProgress && store.getOldestItemToken() != null;
    }

    private void startFullSync() {
        // Used for every page after the first.
        fetchFullSync(null);
    }

    private void startUpdate(CompletionCallback callback) {
        // Runs for the first page from requestSync and again for each later page through
        // UpdateRunner, so the login, token and network checks repeat on every page, and a failing
        // check ends the update through finishUpdate.
        if (!Login.getInstance().isLoggedIn()) {
            log.debug("PlaylistSyncController: update aborted because not logged in");
            finishUpdate(callback, new PlaylistSyncError("Not logged in"));
            return;
        }
        if (store.getNewestItemToken() == null) {
            log.debug("PlaylistSyncController: update reverted to full sync because we don't have a newest token yet");
            // With no newest token there is nothing to fetch after, so the update becomes a full
            // sync that first clears stored tokens and the model's playlists, while the caller
            // gets an error.
            restartFullSync(null);
            finishUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
            return;
        }

        if (!Platform.getNetwork().isConnected()) {
            log.debug("PlaylistSyncController: update, fetch failed", new java.io.IOException());
            finishUpdate(callback, new PlaylistSyncError("Error fetching playlist items."));
            return;
        }

        log.debug("PlaylistSyncController: update, fetching playlists newer than", store.getNewestItemToken());
        new UpdateFetchTask(this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finishUpdate(CompletionCallback callback, Throwable error) {
        log.debug("PlaylistSyncController: update, completing", error != null ? "with error: " + error : "");
        // The claim is released before calling back, so the callback may start a new request.
        updateInProgress = false;
        if (callback != null) callback.onResult(error);
    }

    private void succeedUpdate(CompletionCallback callback) {
        finishUpdate(callback, null);
    }
}
