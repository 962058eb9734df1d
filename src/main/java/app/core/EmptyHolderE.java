/*
 * Stateless EnumVerifier exposed through one shared INSTANCE field typed by its interface.
 */
package app.core;

public final class EmptyHolderE implements EnumVerifier {
    public static final EnumVerifier INSTANCE = new EmptyHolderE();
}
