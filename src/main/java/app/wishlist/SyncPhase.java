package app.wishlist;

/**
 * The two ways WishlistSyncController fetches the wishlist: INITIAL pages through all of it, NEW
 * pages from the top down to the stored sync token.
 */
public enum SyncPhase {
    INITIAL,
    NEW
}
