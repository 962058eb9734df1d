/*
 * Carries no data; its type alone signals that fan suggestions changed.
 */
package com.mivevex.android.home.event;

public class FanSuggestionsUpdatedEvent {
}
