package com.mivevex.android.sync.event;

/**
 * Posted after any kind of wishlist sync ends, whether it completes, fails or is otherwise terminated.
 */
public class WishlistSyncAlways extends WishlistSyncEvent {}
