package app.lifecycle;

/**
 * A lifecycle that a request manager may be bound to.
 */
public interface Lifecycle {
}
