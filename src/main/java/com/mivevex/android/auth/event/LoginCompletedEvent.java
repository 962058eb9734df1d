/*
 * Empty class with no fields, so only its type carries meaning.
 */
package com.mivevex.android.auth.event;

public class LoginCompletedEvent {
}
