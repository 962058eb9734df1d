/*
 * Keeps a local wishlist store in step with the server in two ways. A full sync walks every page
 * from the first, can be paused by a session change, and is later resumed from a saved resume
 * token. An update walks only the first pages, until it meets the stored top token.
 * fullSyncInProgress and updateInProgress are claimed before a background task starts and released
 * in its onPostExecute. paused and pendingResume are set by the session observer and read by the
 * sync loop on the worker thread.
 */
package app.wishlist;

import com.mivevex.tellato.sync.data.TopTokens;
import com.mivevex.tellato.wishlist.data.WishlistInfoResponse;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.data.ParamsModifier;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import util.AsyncRequestTask;

import auth.FanRequestSigner;
import app.stats.StatsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WishlistSyncController implements Observer {

    /**
     * Created eagerly; its constructor registers it as a session observer, so it receives session
     * changes from class load on.
     */
    public static WishlistSyncController instance = new WishlistSyncController();

    public final BCLog log = BCLog.DATA_LOG;

    public final WishlistService wishlistService;
    public final SyncStore syncStore;
    /**
     * Volatile because the session observer writes these while performFullSync reads paused on a
     * worker thread between pages.
     */
    public volatile boolean paused = false;
    public volatile boolean pendingResume = false;
    /**
     * Set before a background task is started and cleared in that task's onPostExecute.
     */
    public boolean fullSyncInProgress = false;
    public boolean updateInProgress = false;

    public WishlistSyncController() {
        syncStore = new WishlistStore();
        // This modifier adds the fan signature to the params of every wishlist request.
        wishlistService = new NetworkWishlistService(API.getInstance(), new ParamsModifier() {
            @Override
            public void onModifyParams(Params params) {
                FanRequestSigner signer = FanRequestSigner.getInstance();
                signer.signParams(params);
            }
        });
        Platform.getConfiguration().addSessionObserver(this);
    }

    public static WishlistSyncController getInstance() {
        return instance;
    }

    public void clearSyncStore() {
        syncStore.clear();
    }

    public interface FullSyncCallback {
        void onFullSyncResult(Throwable error);
    }

    public void fullSync(final FullSyncCallback callback) {
        startFullSync(callback, true);
    }

    public void startFullSync(final FullSyncCallback callback, final boolean reset) {
        // While paused, the request is only remembered through pendingResume and the callback is
        // not called; the session observer restarts the sync later.
        if (paused) {
            pendingResume = true;
            return;
        }

        if (fullSyncInProgress) {
            log.debug("WishlistSyncController: fullSync already in progress, bailing");
            if (callback != null) {
                callback.onFullSyncResult(new WishlistSyncError("Attempted wishlist sync while one is in progress."));
            }
            return;
        }

        log.debug("WishlistSyncController: fullSync proceeding, claiming lock");
        // The flag is claimed before the task starts and released only in onPostExecute, so a
        // second call in between gets the in-progress error.
        fullSyncInProgress = true;

        new AsyncRequestTask<WishlistSyncResult>() {
            @Override
            public WishlistSyncResult doInBackground() {
                // The callback is handed to performFullSync, which invokes it from the worker
                // thread; onPostExecute does not call it.
                return performFullSync(callback, reset);
            }

            @Override
            public void onPostExecute(WishlistSyncResult result) {
                fullSyncInProgress = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public long getSyncDate() {
        return syncStore.getSyncDate();
    }

    public String getSyncToken() {
        return syncStore.getSyncToken();
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    /**
     * Compares the given top token with the top wishlist token of the given tokens.
     * If they do not match, a full sync will be performed.
     */
    public void verifyTopToken(String serverTopToken, TopTokens cachedTokens) {
        // With no cached tokens there is nothing to compare. The full sync starts without reset,
        // so an existing resume token is honoured.
        if (cachedTokens != null && !serverTopToken.equals(cachedTokens.getTopWishlistToken())) {
            BCLog.DATA_LOG.info("Detected a mismatch in the top wishlist token, resyncing wishlist");
            StatsController.getInstance().recordEvent("sync_wishlist_token_mismatch");
            startFullSync(null, false);
        }
    }

    /**
     * This method does the real work of fetching all pages of wishlist items,
     * and is intended to be called from a background thread. WishlistController.removeFromWishlist
     * deletes a removed item's row under the same lock, after the pages of a running sync.
     *
     * @param callback The callback on which to deliver each page of fetched fan data as it is
     *                 received, and errors
     */
    public final synchronized WishlistSyncResult performFullSync(FullSyncCallback callback, boolean reset) {
        log.debug("WishlistSyncController: performFullSync");
        WishlistSyncError result = null;
        // A logged-out run fails before touching the store.
        if (!Login.getInstance().isLoggedIn()) {
            result = new WishlistSyncError("Not logged in");
            if (callback != null) {
                callback.onFullSyncResult(result);
            }
            return new WishlistSyncResult(result);
        }
        SyncPhase phase = SyncPhase.INITIAL;
        // pageSize is used for the first page, and resyncSize for every page once a resume token
        // exists.
        int pageSize = syncStore.getPageSize(phase);
        int resyncSize = syncStore.getOffsetPageSize(phase);

        if (reset) {
            syncStore.reset();
        }

        String resumeToken = syncStore.getResumeToken();
        // When resuming, the sync date and top token come back from the store instead of from a
        // fresh first page; a fresh run starts the phase and lets the first page supply both.
        long syncDate = resumeToken != null ? syncStore.getSyncDate() : -1;
        List<WishlistItem> items;
        String newSyncToken = resumeToken != null ? syncStore.getSyncToken() : null;
        if (resumeToken == null) {
            syncStore.startPhase(phase);
        }

        int requestsize;
        do {
            // The pause check runs only once a resume token exists, that is, from the second page
            // onward, so there is always a position to save.
            if (resumeToken != null) {
                // Pause when the app went to the background
                if (paused) {
                    log.debug("WishlistSyncController: went to background, pausing");

                    // Save current progress
                    syncStore.setSyncDate(syncDate);
                    syncStore.setSyncToken(newSyncToken);
                    syncStore.setResumeToken(resumeToken);

                    // Returns with progress saved but without markFailed, leaving the phase open
                    // for the session observer to resume.
                    return new WishlistSyncResult(new WishlistSyncError("Attempted wishlist sync while one is in progress."));
                } else {
                    // Still in foreground, continue
                    log.debug("WishlistSyncController: still in foreground, continuing");
                }
            }
            WishlistInfoResponse response = null;
            // Remembers which size was asked for, since the loop continues only while a page comes
            // back full. Example: pageSize 50 returns 50 items, so the next page is requested with
            // resyncSize; if that returns 20 of a requested 50, the loop ends.
            requestsize = resumeToken == null ? pageSize : resyncSize;
            try {
                if (resumeToken == null) {
                    response = wishlistService.getFirstPage(pageSize);
                    syncDate = response.getSyncDate();
                } else {
                    response = wishlistService.getPageAfter(resyncSize, resumeToken);
                }
            } catch (Exception e) {
                result = new WishlistSyncError("Error fetching wishlist items.", e);
            }

            // Only the first page's sync date is kept; the run fails when the date is zero or
            // below, whether it came from that page or, when resuming, from the store.
            if (result == null && syncDate <= 0) {
                result = new WishlistSyncError("No sync date received from server.");
            }

            if (result != null) {
                // The callback hears only about the first page of a fresh run; resumed runs and
                // later pages report through the returned result and the store.
                if (resumeToken == null && callback != null) {
                    callback.onFullSyncResult(result);
                }
                break;
            }

            items = response.getItems();
            if (items == null) {
                result = new WishlistSyncError("Wishlist sync items response was 'null'.");
                break;
            } else if (items.isEmpty()) {
                // An empty page ends the loop
                if (resumeToken == null && callback != null) {
                    callback.onFullSyncResult(null);
                }
            } else {
                if (newSyncToken == null) {
                    // The first item of the first non-empty page supplies the top token that
                    // syncNewItems later stops at.
                    newSyncToken = items.get(0).getToken();
                }
                syncStore.appendItems(phase, items);

                if (resumeToken == null && callback != null) {
                    callback.onFullSyncResult(null);
                }
                // The last item's token is both the offset for the next page and the saved resume
                // point.
                resumeToken = items.get(items.size() - 1).getToken();
            }

        } while (items.size() == requestsize
                && Login.getInstance().isLoggedIn());

        if (result != null) {
            // A failure after at least one page saves the position, so the next full sync without
            // reset resumes there instead of starting from the top.
            if (resumeToken != null) {
                log.debug("WishlistSyncController: errored partway, setting up for resume:");
                syncStore.setSyncDate(syncDate);
                syncStore.setSyncToken(newSyncToken);
                syncStore.setResumeToken(resumeToken);
            }
            log.debug("WishlistSyncController: performFullSync finishing with error", result);
            syncStore.markFailed(phase, result);
        } else {
            syncStore.setSyncDate(syncDate);
            syncStore.setSyncToken(newSyncToken);
            // Clearing the resume token marks the full sync finished; requestUpdate and the
            // session observer treat a non-null one as an unfinished sync.
            syncStore.setResumeToken(null);
            syncStore.markComplete(phase);
        }
        return new WishlistSyncResult(syncDate, newSyncToken, result);
    }

    public final WishlistSyncResult performUpdate() {
        if (!Login.getInstance().isLoggedIn()) {
            return new WishlistSyncResult(new WishlistSyncError("Not logged in"));
        }

        WishlistSyncResult result = syncNewItems();

        long syncDate = result.getSyncDate();
        // all done then? Save the sync time from when it was begun.
        if (result.getError() == null) {
            syncStore.setSyncDate(syncDate);
        }

        return result;
    }

    public final WishlistSyncResult syncNewItems() {
        log.debug("WishlistSyncController: syncNewItems start");
        SyncPhase phase = SyncPhase.NEW;
        int pageSize = syncStore.getPageSize(phase);
        int resyncSize = syncStore.getOffsetPageSize(phase);
        // The top token stored by the last sync. When none is stored, no item matches and paging
        // continues until an empty page.
        String topToken = syncStore.getSyncToken();

        boolean requestanother = true;
        WishlistSyncError result = null;
        String resumeToken = null;
        long syncDate = -1;
        String newTopToken = null;
        syncStore.startPhase(phase);
        do {
            WishlistInfoResponse response = null;

            try {
                if (resumeToken == null) {
                    response = wishlistService.getFirstPage(pageSize);
                    // As in the full sync, the sync date comes only from the first page.
                    syncDate = response.getSyncDate();
                } else {
                    response = wishlistService.getPageAfter(resyncSize, resumeToken);
                }
            } catch (Exception e) {
                result = new WishlistSyncError("Error fetching wishlist items.", e);
            }

            if (result == null && syncDate <= 0) {
                result = new WishlistSyncError("No sync date received from server.");
            }

            if (result != null) {
                break;
            }

            if (response == null) {
                // Done, if we got an empty response.
                break;
            }

            List<WishlistItem> items = response.getItems();
            if (items == null) {
                result = new WishlistSyncError("Wishlist sync items response was 'null'.");
                break;
            }

            // Done, if we got an empty response.
            // Also should keep appending until we reach the top token
            // otherwise, update the resume token and append items
            List<WishlistItem> newItems = new ArrayList<>(items.size());
            // Items before the stored top token are new. Example: top token t5 and a page t8, t7,
            // t6, t5, t4 gives new items t8, t7, t6, and paging stops.
            for (WishlistItem item : items) {
                if (item.getToken().equals(topToken)) {
                    requestanother = false;
                    break;
                }
                newItems.add(item);
            }

            // A page with no new items ends the loop. A short but non-empty page does not, so
            // paging continues from the last new item until the top token or an empty page is
            // reached.
            if (newItems.isEmpty()) {
                requestanother = false;
            } else {
                if (newTopToken == null) {
                    newTopToken = newItems.get(0).getToken();
                }
                resumeToken = newItems.get(newItems.size() - 1).getToken();
                syncStore.appendItems(phase, newItems);
            }
        } while (requestanother && Login.getInstance().isLoggedIn());

        if (result != null) {
            syncStore.markFailed(phase, result);
        } else {
            syncStore.setSyncDate(syncDate);
            if (newTopToken != null) {
                // only set the top token if we have one
                syncStore.setSyncToken(newTopToken);
            }
            syncStore.markComplete(phase);
        }
        return new WishlistSyncResult(syncDate, newTopToken, result);
    }

    public void requestUpdate() {
        requestUpdate(null);
    }

    public interface UpdateCallback {
        void onResult(Throwable error);
    }

    public void requestUpdate(final UpdateCallback callback) {
        // Branch order matters: a pause wins, then an unfinished first full sync, then a leftover
        // resume token, then the update flag.
        if (paused) {
            if (callback != null) {
                callback.onResult(new WishlistSyncError("Attempted wishlist sync while one is in progress."));
            }
        } else if (fullSyncInProgress && syncStore.getSyncToken() == null) {
            log.debug("WishlistSyncController: skipping update, a full sync is in progress");
            if (callback != null) {
                callback.onResult(new WishlistSyncError("Attempted wishlist sync while one is in progress."));
            }
        } else if (!fullSyncInProgress && syncStore.getResumeToken() != null) {
            log.debug("WishlistSyncController: reverting update to a full sync, since we appear to have an incomplete full sync");
            // Clearing the resume token first makes the full sync begin again from the first page
            // instead of resuming; the callback still gets an error although a sync was started.
            syncStore.setResumeToken(null);
            startFullSync(null, false);
            if (callback != null) {
                callback.onResult(new WishlistSyncError("Attempted wishlist sync while one is in progress."));
            }
        } else if (!updateInProgress) {
            log.debug("WishlistSyncController: claiming update state");
            updateInProgress = true;
            new AsyncRequestTask<WishlistSyncResult>() {
                @Override
                public WishlistSyncResult doInBackground() {
                    return performUpdate();
                }

                @Override
                public void onPostExecute(WishlistSyncResult result) {
                    updateInProgress = false;
                    if (callback != null) {
                        // An exception thrown by the task takes precedence over the error carried
                        // in the result.
                        Throwable error = mThrowable;
                        if (error == null && result != null) {
                            error = result.getError();
                        }
                        callback.onResult(error);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            log.debug("WishlistSyncController: skipping update, already in progress");
            if (callback != null) {
                callback.onResult(new WishlistSyncError("Attempted wishlist sync while one is in progress."));
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The pause is lifted, then a full sync is restarted if one was interrupted or left a
        // resume token, and the pending flag is cleared.
        if (data instanceof Configuration.GuestSession) {
            log.debug("WishlistSyncController: session start, resuming sync");
            paused = false;
            // Handle resuming wishlist sync in background
            if (pendingResume || syncStore.getResumeToken() != null) {
                log.debug("WishlistSyncController: session start, resuming fullSync");
                startFullSync(null, false);
            }
            pendingResume = false;

        } else if (data instanceof Configuration.AuthSession) {
            log.debug("WishlistSyncController: session end, pausing all syncs");
            // A full sync already running records pendingResume; its loop sees paused at the next
            // page and saves its position.
            if (fullSyncInProgress) {
                pendingResume = true;
            }
            paused = true;
        }
    }

    /**
     * Syncs the wishlist's new items on the calling thread (a worker's).
     *
     * @throws WishlistSyncError the sync's error
     */
    public void sync() throws WishlistSyncError {
        // Calls performUpdate directly, neither checking nor claiming the pause and in-progress
        // flags that requestUpdate uses.
        WishlistSyncResult result = performUpdate();
        if (result.getError() != null) {
            throw result.getError();
        }
    }
}
