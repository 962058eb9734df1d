/*
 * Static accessor that returns the shared EmptyHolderC verifier, typed as EnumVerifier.
 */
package app.core;

public final class EmptyHolderProviderE {
    
    public static EnumVerifier getEmptyHolderC(){
        return EmptyHolderC.INSTANCE;
    }
}
