/*
 * Stateless type; whatever it conveys comes from its class alone.
 */
package com.mivevex.android.auth.event;

public class LogoutSyncFinishedEvent {
}
