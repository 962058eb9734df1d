/*
 * Static accessor that returns the shared EmptyHolderB verifier, typed as EnumVerifier.
 */
package app.core;

public final class EmptyHolderProviderB {
    
    public static EnumVerifier getEmptyHolderB(){
        return EmptyHolderB.INSTANCE;
    }
}
