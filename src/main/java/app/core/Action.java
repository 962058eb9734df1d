/*
 * Callback contract with a single run method that takes and returns nothing.
 */
package app.core;

public interface Action {
    void run();
}
