/*
 * Empty class with no state; its instances differ in nothing.
 */
package com.mivevex.android.auth.event;

public class LogoutCompletedEvent {
}
