package com.mivevex.android.sync.event;

/**
 * Posted when a subsequent collection sync is completed successfully.
 */
public class CollectionSubsequentSyncCompleteEvent {}
