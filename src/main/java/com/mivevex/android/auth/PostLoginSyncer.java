/*
 * Reports whether syncing after a login has finished.
 */
package com.mivevex.android.auth;

public interface PostLoginSyncer {
    boolean finishedSyncing();
}
