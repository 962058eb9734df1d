package com.mivevex.android.sync.event;

/**
 * Posted after any kind of collection sync ends, whether it completes, fails or is otherwise terminated.
 */
public class CollectionSyncAlwaysEvent {}
