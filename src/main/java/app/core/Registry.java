package app.core;

/**
 * The registry that DefaultRegistry shares.
 */
public final class Registry {
}
