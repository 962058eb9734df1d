/*
 * Declares a single method through which an implementer reports an integer count.
 */
package app.counts;

public interface Sized {
    int size();
}
