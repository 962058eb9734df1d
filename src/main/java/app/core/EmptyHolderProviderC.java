/*
 * Static accessor that returns the shared EmptyHolderA verifier, typed as EnumVerifier.
 */
package app.core;

public final class EmptyHolderProviderC {
    
    public static EnumVerifier getEmptyHolderA() {
        return EmptyHolderA.INSTANCE;
    }
}
