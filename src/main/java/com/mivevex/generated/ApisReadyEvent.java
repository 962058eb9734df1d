package com.mivevex.generated;

/**
 * An event specifying that Apis is ready to be used.
 */
@SuppressWarnings("ALL")
public final class ApisReadyEvent {
}
