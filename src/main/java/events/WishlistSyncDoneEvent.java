package events;

/**
 * Sent on the wishlist controller's observable by the wishlist sync job when a sync has ended.
 */
public class WishlistSyncDoneEvent {
}
