package app.wishlist;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.List;

import app.sync.SyncController;

/**
 * Keeps the wishlist sync date and tokens in the platform cookie store. Received items go to
 * ModelController.
 */
public class WishlistStore implements SyncStore {
    public final BCLog log = BCLog.DATA_LOG;
    /**
     * The first page of a phase is small so that the list shows quickly; the pages after it are
     * larger.
     */
    public final int firstPageSize = 20;
    public final int offsetPageSize = 200;
    public int pageIndex;

    @Override
    public void clear() {
        reset();
    }

    @Override
    public void reset() {
        setSyncDate(SyncController.NOT_SET);
        setSyncToken(null);
        setResumeToken(null);
        ModelController.getInstance().clearWishlist();
    }

    @Override
    public long getSyncDate() {
        return Platform.getPreferences().getLong("com.mivevex.WishlistSync.last_sync_date", SyncController.NOT_SET);
    }

    @Override
    public void setSyncDate(long syncDate) {
        log.debug("WishlistStore: setSyncDate:", syncDate);
        Platform.getPreferences().putLong("com.mivevex.WishlistSync.last_sync_date", syncDate);
    }

    @Override
    public String getSyncToken() {
        return Platform.getPreferences().getString("com.mivevex.WishlistSync.sync_token");
    }

    @Override
    public void setSyncToken(String syncToken) {
        log.debug("WishlistStore: setSyncToken:", syncToken);
        Platform.getPreferences().putString("com.mivevex.WishlistSync.sync_token", syncToken);
    }

    @Override
    public String getResumeToken() {
        return Platform.getPreferences().getString("com.mivevex.WishlistSync.resume_token");
    }

    @Override
    public void setResumeToken(String resumeToken) {
        log.debug("WishlistStore: setResumeToken:", resumeToken);
        Platform.getPreferences().putString("com.mivevex.WishlistSync.resume_token", resumeToken);
    }

    @Override
    public int getPageSize(SyncPhase phase) {
        return firstPageSize;
    }

    @Override
    public int getOffsetPageSize(SyncPhase phase) {
        return offsetPageSize;
    }

    @Override
    public void startPhase(SyncPhase phase) {
        log.info("WishlistStore:", phase, "beginning");
        pageIndex = 0;
    }

    @Override
    public void appendItems(SyncPhase phase, List<WishlistItem> items) {
        log.info("WishlistStore:", phase, ", received", items.size(), "items on page", pageIndex);
        ModelController.getInstance().storeWishlistItems(items);
        pageIndex++;
    }

    @Override
    public void markFailed(SyncPhase phase, WishlistSyncError error) {
        log.errorException(error, "WishlistStore:", phase, "encountered an error at page", pageIndex);
    }

    @Override
    public void markComplete(SyncPhase phase) {
        log.info("WishlistStore:", phase, "completed after", pageIndex, "pages");
    }
}
