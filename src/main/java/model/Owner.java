package model;

/**
 * The owner of a set of listeners.
 */
public interface Owner {
}
