/*
 * Field-free class, so listeners can tell it apart only by type.
 */
package com.mivevex.android.auth.event;

public class LoginSyncFinishedEvent {
}
