/*
 * Stateless registry type; its instances have no fields to hold.
 */
package app.core;

public final class EmptyRegistry {

    public EmptyRegistry() {
    }

}
