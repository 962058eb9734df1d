/*
 * Wishlist sync event with no fields; subscribers can tell it apart only by its class.
 */
package com.mivevex.android.sync.event;

public class WishlistSyncFinished extends WishlistSyncEvent {}
