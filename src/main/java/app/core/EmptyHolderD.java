/*
 * Stateless EnumVerifier exposed through one shared INSTANCE field typed by its interface.
 */
package app.core;

public final class EmptyHolderD implements EnumVerifier {
    public static final EnumVerifier INSTANCE = new EmptyHolderD();
}
