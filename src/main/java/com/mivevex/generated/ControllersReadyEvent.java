package com.mivevex.generated;

/**
 * Sent by Controllers class singleton on initialization completion.
 */
public final class ControllersReadyEvent {
}
