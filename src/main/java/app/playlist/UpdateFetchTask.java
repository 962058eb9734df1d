/*
 * Fetches one page of an update, the items newer than the stored newest token, and applies it to
 * the model: deletions by server id first, then changed playlists. A non-empty page advances the
 * newest token and posts an UpdateRunner. That runner calls startUpdate again with the same
 * controller and callback, so the walk repeats page by page.
 */
package app.playlist;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistData;
import com.mivevex.tellato.playlist.data.PlaylistInfoResponse;
import com.mivevex.tellato.playlist.exception.PlaylistSyncError;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.List;

public class UpdateFetchTask extends AsyncRequestTask<PlaylistInfoResponse> {
    /**
     * Public so UpdateRunner can hand the same controller and callback to the next page.
     */
    public final PlaylistSyncController controller;
    public final PlaylistSyncController.CompletionCallback callback;

    public UpdateFetchTask(PlaylistSyncController controller, PlaylistSyncController.CompletionCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public PlaylistInfoResponse doInBackground()
            throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Passes the newest token as the first argument and null as the second, the reverse of a
        // full sync page.
        return PlaylistApi.getInstance().fetchPlaylistUpdates(PlaylistSyncController.getStore(controller).getNewestItemToken(), null).call();
    }

    @Override
    public void onPostExecute(PlaylistInfoResponse response) {
        // The original failure is only logged; the callback receives a new PlaylistSyncError
        // instead.
        if (mThrowable != null) {
            PlaylistSyncController.getLog(controller).debug("PlaylistSyncController: update, fetch failed", mThrowable);
            PlaylistSyncController.finishUpdateOf(controller, callback, new PlaylistSyncError("Error fetching playlist items."));
            return;
        }

        // The sync date is stored before the items are checked
        PlaylistSyncController.getStore(controller).storeSyncDate(response.getSyncDate());
        PlaylistSyncController.getLog(controller).debug("PlaylistSyncController: update, setting sync date", response.getSyncDate());

        // Handle deletions if any
        List<Long> deletions = response.getDeletions();
        // Deletions are applied even when the page has no item list.
        if (deletions != null) {
            PlaylistSyncController.getLog(controller).debug("PlaylistSyncController: update, received", deletions.size(), "deletions");
            ModelController.getInstance().deletePlaylistsByServerId(deletions);
        }

        // Handle playlist updates if any
        List<PlaylistData> playlistData = response.getItems();
        if (playlistData != null) {
            PlaylistSyncController.getLog(controller).debug("PlaylistSyncController: update, received", playlistData.size(), "item updates");

            ModelController.getInstance().storePlaylists(playlistData);

            // An empty page means nothing newer remains. Only here, on a page without an item list
            // and on a fetch error does the update finish.
            if (playlistData.isEmpty()) {
                PlaylistSyncController.succeedUpdateOf(controller, callback);
                return;
            }

            // The first item's token becomes the newest token for the next fetch. Example: with t9
            // stored and a page of t12, t11, t10, t12 is stored and the next page is requested
            // after t12.
            String newestToken = playlistData.get(0).getToken();
            PlaylistSyncController.getLog(controller).debug("PlaylistSyncController: update, storing newest item token <", newestToken, ">");
            PlaylistSyncController.getStore(controller).storeNewestItemToken(newestToken);

            // Posting instead of calling startUpdate directly lets this task finish first, while
            // updateInProgress stays set.
            Platform.getDispatcher().post(new UpdateRunner(this));
        } else {
            PlaylistSyncController.succeedUpdateOf(controller, callback);
        }
    }
}
