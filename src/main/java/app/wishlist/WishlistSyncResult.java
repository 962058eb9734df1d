/*
 * Immutable outcome of one wishlist sync run: the server sync date, the top item token, and the
 * error if the run failed.
 */
package app.wishlist;

import com.mivevex.tellato.wishlist.exception.WishlistSyncError;

public class WishlistSyncResult {
    public final long syncDate;
    public final String syncToken;
    public final WishlistSyncError error;

    public WishlistSyncResult(WishlistSyncError error) {
        // Failure shorthand: -1 marks no sync date, and the token is null.
        this(-1, null, error);
    }

    public WishlistSyncResult(long syncDate, String syncToken, WishlistSyncError error) {
        this.syncDate = syncDate;
        this.syncToken = syncToken;
        this.error = error;
    }

    public WishlistSyncError getError() {
        return error;
    }

    public long getSyncDate() {
        return syncDate;
    }
}
