package com.mivevex.android.sync.event;

/**
 * Posted when the initial collection sync is completed successfully.
 */
public class CollectionInitialSyncCompleteEvent {}
