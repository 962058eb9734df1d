/*
 * Carries no data; its type alone signals that the new counts changed.
 */
package com.mivevex.android.home.event;

public class NewCountsUpdatedEvent {
}
