package com.mivevex.android.discover.event;

/**
 * An event fired when the top artwork in Discover has been updated.
 */
public class DiscoverTopArtworkUpdatedEvent {}
