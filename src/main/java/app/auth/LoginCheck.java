package app.auth;

/**
 * Asked before a login goes ahead; a false answer holds it back.
 */
public interface LoginCheck {
    boolean canProceed();
}
