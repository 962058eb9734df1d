/*
 * Empty marker event: its type alone is the signal it carries.
 */
package com.mivevex.android.collection.event;

public class HeaderClickedEvent {
}
