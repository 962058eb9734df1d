/*
 * Exposes a single query that reports whether something is available.
 */
package app.auth;

public interface AvailabilityCheck {
    boolean isAvailable();
}
