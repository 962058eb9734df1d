/*
 * Empty common supertype shared by the wishlist sync events, which carry no sync type.
 */
package com.mivevex.android.sync.event;

public class WishlistSyncEvent {}
