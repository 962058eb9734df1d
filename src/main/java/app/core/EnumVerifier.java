package app.core;

/**
 * Type of the verifier instances that the EmptyHolder classes hold and the providers return.
 */
public interface EnumVerifier {
}
