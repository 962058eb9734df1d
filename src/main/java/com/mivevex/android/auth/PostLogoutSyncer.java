/*
 * Reports whether syncing after a logout has finished.
 */
package com.mivevex.android.auth;

public interface PostLogoutSyncer {
    boolean finishedSyncingOnLogout();
}
