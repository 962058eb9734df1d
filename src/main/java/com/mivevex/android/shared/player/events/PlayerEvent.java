/*
 * Marker interface with no methods; track, error and state-change events implement it.
 */
package com.mivevex.android.shared.player.events;

public interface PlayerEvent {
}
